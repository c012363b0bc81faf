/*
 * Receives the list of month holders and the grid's pixel size. The constructor computes one cell
 * height so that all rows of months fill the grid, and it initialises the shared Universal Image
 * Loader if nothing has yet. getView applies that height to each cell, sets the month text, and
 * loads the thumbnail of the month's first picture.
 */
package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The months of one archive year: each cell shows the month's name over the thumbnail
 * of one of its pictures; the rows of months share the grid's height.
 */
public class ArchiveAdapter extends BaseAdapter {

    private static final int COLUMNS = 3;

    private LayoutInflater mInflater;
    private ArrayList<ArchivePictureHolder> mArchiveHolders;
    private int mCellHeight;

    public ArchiveAdapter(Context context, ArrayList<ArchivePictureHolder> archiveHolders, int gridWidth, int gridHeight) {
        mInflater = LayoutInflater.from(context);
        mArchiveHolders = archiveHolders;
        // Rows are rounded up: 7 months with 3 columns give (7 + 2) / 3 = 3 rows, so a 900 px grid
        // gets 300 px cells. An empty list gives max(1, 0) = 1 row. The height is computed once,
        // so later changes to the list do not resize the cells.
        mCellHeight = gridHeight / Math.max(1, (archiveHolders.size() + COLUMNS - 1) / COLUMNS);
        // The loader is a process-wide singleton, so whichever adapter is created first sets its
        // configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.archive_item, parent, false);
        }
        // A grid height of 0 or less gives no usable height, and the layout's own height is kept.
        if (mCellHeight > 0) {
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellHeight));
        }
        ArchivePictureHolder archiveHolder = mArchiveHolders.get(position);
        ((TextView) convertView.findViewById(R.id.archive_month_tv)).setText(archiveHolder.getMonthText());
        ImageView image = (ImageView) convertView.findViewById(R.id.archive_month_image);
        ArrayList<BlessingPicture> pictures = archiveHolder.getArchivePictures();
        // The view may be recycled, so the image is cleared; otherwise it would keep the previous
        // month's thumbnail.
        if (pictures.isEmpty()) {
            image.setImageDrawable(null);
        } else {
            ImageLoader.getInstance().displayImage(pictures.get(0).getThumbnail(), image);
        }
        return convertView;
    }
}
