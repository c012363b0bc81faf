package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Grid cells with the thumbnails of blessing pictures (popular, favourite and archive grids).
 */
public class ImageAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<BlessingPicture> mBlessingPics;
    private DisplayImageOptions mOptions;
    private int mHeightRatio;

    /**
     * @param heightRatio a cell's height as a multiple of its column width; 1 makes square cells
     */
    public ImageAdapter(Context context, ArrayList<BlessingPicture> blessingPics, DisplayImageOptions options, int heightRatio) {
        mInflater = LayoutInflater.from(context);
        mBlessingPics = (blessingPics != null) ? blessingPics : new ArrayList<BlessingPicture>();
        mOptions = options;
        mHeightRatio = heightRatio;

        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    @Override
    public int getCount() {
        return mBlessingPics.size();
    }

    @Override
    public Object getItem(int position) {
        return mBlessingPics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_image_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.grid_image_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setCellHeight(convertView, parent);

        BlessingPicture blessingPicture = mBlessingPics.get(position);
        ImageLoader.getInstance().displayImage(blessingPicture.getThumbnail(), holder.image, mOptions);

        return convertView;
    }

    private void setCellHeight(View cell, ViewGroup parent) {
        if (mHeightRatio <= 0 || !(parent instanceof GridView)) {
            return;
        }
        int columnWidth = ((GridView) parent).getColumnWidth();
        if (columnWidth <= 0) {
            return;
        }
        int height = columnWidth * mHeightRatio;
        ViewGroup.LayoutParams params = cell.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        cell.setLayoutParams(params);
    }

    private static class ViewHolder {
        ImageView image;
    }
}
