/*
 * addHeaderView wraps each header in a FullWidthLayout kept in mHeaders. setAdapter puts the given
 * adapter inside a HeaderAdapter only when headers exist, and the HeaderAdapter answers the
 * leading header positions and hands every later position, shifted back, to the wrapped adapter.
 * FullWidthLayout stretches a header across the grid's content width, and FillerView copies the
 * header's height so that the row's other cells line up. If the adapter is set while mHeaders is
 * empty it is never wrapped, and headers added afterwards do not appear.
 */
package com.priralin.dailyconfesson.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that can show header views above its items. A header takes a whole row:
 * with N columns, a header occupies N adapter positions (the header itself and N - 1 empty cells),
 * so the first item after one header is at position N.
 * Headers must be added before the adapter is set.
 */
public class HeaderGridView extends GridView {

    private ArrayList<FullWidthLayout> mHeaders = new ArrayList<FullWidthLayout>();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        // With no layout params, or MATCH_PARENT, the height falls back to WRAP_CONTENT; a fixed
        // height such as 200 px is kept for both the container and the view.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (params != null && params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            height = params.height;
        }
        FullWidthLayout container = new FullWidthLayout(getContext());
        container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // The view is re-parented into the container, so it must not already have a parent;
        // ViewGroup.addView throws otherwise.
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        mHeaders.add(container);

        ListAdapter adapter = getAdapter();
        // Telling the grid that the data changed makes it recount, so the new header row appears.
        if (adapter instanceof HeaderAdapter) {
            ((HeaderAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter, or one set while there are no headers, passes through unchanged.
        if (adapter != null && !mHeaders.isEmpty()) {
            super.setAdapter(new HeaderAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    private int getColumnsCount() {
        int columns = getNumColumns();
        // Zero or negative column counts fall back to 1, which keeps the division and modulo in
        // getView defined.
        return (columns > 0) ? columns : 1;
    }

    /** Holds a header view and measures it at the full width of the grid. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's width minus its padding: 1080 px wide with 16 px on each side gives 1048
            // px, measured exactly. Before the grid is measured this is 0, and the width the grid
            // offered (one column) is kept.
            int fullWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (fullWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(fullWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** An empty cell beside a header, as tall as the header so that the next row starts below it. */
    private static class FillerView extends View {

        private View mHeader;

        FillerView(Context context, View header) {
            super(context);
            mHeader = header;
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the width it is offered and the header's most recently measured height.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
        }
    }

    /** Puts the header rows in front of the wrapped adapter's items. */
    private class HeaderAdapter extends BaseAdapter {

        private ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int getHeaderPositions() {
            // Each header fills a whole row: 2 headers with 3 columns give 6 positions.
            return mHeaders.size() * getColumnsCount();
        }

        @Override
        public int getCount() {
            return getHeaderPositions() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int headerPositions = getHeaderPositions();
            if (position < headerPositions) {
                // Header positions have no data item; getItemId likewise returns -1 for them.
                return null;
            }
            return mAdapter.getItem(position - headerPositions);
        }

        @Override
        public long getItemId(int position) {
            int headerPositions = getHeaderPositions();
            if (position < headerPositions) {
                return -1;
            }
            return mAdapter.getItemId(position - headerPositions);
        }

        @Override
        public boolean isEnabled(int position) {
            int headerPositions = getHeaderPositions();
            if (position < headerPositions) {
                // Header and filler cells cannot be clicked or selected.
                return false;
            }
            return mAdapter.isEnabled(position - headerPositions);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int headerPositions = getHeaderPositions();
            if (position < headerPositions) {
                // ITEM_VIEW_TYPE_IGNORE keeps headers and fillers out of view recycling, so they
                // are never passed as convertView to the wrapped adapter.
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }
            return mAdapter.getItemViewType(position - headerPositions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerPositions = getHeaderPositions();
            if (position < headerPositions) {
                int columns = getColumnsCount();
                // With 3 columns, position 3 is header 1 itself (3 % 3 == 0) and position 4 is a
                // filler beside it.
                View header = mHeaders.get(position / columns);
                if (position % columns == 0) {
                    return header;
                }
                // A new filler is created on every call, because fillers are not recycled.
                return new FillerView(parent.getContext(), header);
            }
            // The wrapped adapter sees its own positions: with 6 header positions, position 6 is
            // its item 0.
            return mAdapter.getView(position - headerPositions, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registers the observer with both adapters, so changes in the wrapped adapter's data
            // also refresh the grid.
            super.registerDataSetObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
