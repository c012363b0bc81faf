package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The months of one archive year: each cell shows the month's name over the thumbnail
 * of one of its pictures, and stretches so that the months fill the grid.
 */
public class ArchiveAdapter extends BaseAdapter {

    private static final int DEFAULT_COLUMNS = 3;

    private LayoutInflater mInflater;
    private ArrayList<ArchivePictureHolder> mArchiveHolders;
    private int mGridWidth;
    private int mGridHeight;
    private DisplayImageOptions mOptions;

    public ArchiveAdapter(Context context, ArrayList<ArchivePictureHolder> archiveHolders, int gridWidth, int gridHeight) {
        mInflater = LayoutInflater.from(context);
        mArchiveHolders = (archiveHolders != null) ? archiveHolders : new ArrayList<ArchivePictureHolder>();
        mGridWidth = gridWidth;
        mGridHeight = gridHeight;
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.icon)
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    @Override
    public int getCount() {
        return mArchiveHolders.size();
    }

    @Override
    public Object getItem(int position) {
        return mArchiveHolders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.archive_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.archive_month_image);
            holder.month = (TextView) convertView.findViewById(R.id.archive_month_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setCellSize(convertView, parent);

        ArchivePictureHolder archiveHolder = mArchiveHolders.get(position);
        holder.month.setText(archiveHolder.getMonthText());

        ArrayList<BlessingPicture> pictures = archiveHolder.getArchivePictures();
        if (pictures.isEmpty()) {
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
            holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.INVISIBLE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(pictures.get(0).getThumbnail(), holder.image, mOptions);
        }

        return convertView;
    }

    private void setCellSize(View cell, ViewGroup parent) {
        int columns = DEFAULT_COLUMNS;
        int verticalSpacing = 0;
        int cellWidth = 0;
        if (parent instanceof GridView) {
            GridView grid = (GridView) parent;
            if (grid.getNumColumns() > 0) {
                columns = grid.getNumColumns();
            }
            verticalSpacing = grid.getVerticalSpacing();
            cellWidth = grid.getColumnWidth();
        }
        if (cellWidth <= 0 && mGridWidth > 0) {
            cellWidth = mGridWidth / columns;
        }

        int rows = (getCount() + columns - 1) / columns;
        int cellHeight;
        if (mGridHeight > 0 && rows > 0) {
            cellHeight = (mGridHeight - verticalSpacing * (rows - 1)) / rows;
        } else {
            cellHeight = cellWidth;
        }
        if (cellHeight <= 0) {
            return;
        }

        ViewGroup.LayoutParams params = cell.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
        } else {
            params.height = cellHeight;
        }
        cell.setLayoutParams(params);
    }

    private static class ViewHolder {
        ImageView image;
        TextView month;
    }
}
