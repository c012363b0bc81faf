/*
 * Holds the thumbnails shown in a grid, plus display options supplied by the caller. Each cell's
 * height is the grid's current column width times a fixed ratio, so the cells keep their shape
 * when the column count or screen width changes. The shared image loader is initialised here if
 * nothing has done it yet.
 */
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
        mBlessingPics = blessingPics;
        mOptions = options;
        mHeightRatio = heightRatio;
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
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
        // Inflates only when no recycled cell is given.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_image_item, parent, false);
        }
        // The parent must be a GridView, or this cast throws. Example: a column width of 240 px
        // with a ratio of 2 gives cells 480 px tall.
        int columnWidth = ((GridView) parent).getColumnWidth();
        // Before layout the column width can be 0; the layout's own size is then kept instead of a
        // zero-height cell.
        if (columnWidth > 0) {
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnWidth * mHeightRatio));
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.grid_image_view);
        // Uses the caller's options, so each grid controls its own caching and placeholders.
        ImageLoader.getInstance().displayImage(mBlessingPics.get(position).getThumbnail(), image, mOptions);
        return convertView;
    }
}
