/*
 * Shows full-width header rows above a grid's items by wrapping the grid's adapter. addHeaderView
 * puts each header in a holder that is measured at the grid's inner width. setAdapter wraps the
 * given adapter in HeaderAdapter, which reserves one full row of cells per header and shifts every
 * later position onto the real adapter. Headers must be added before setAdapter, because wrapping
 * happens only there and only when at least one header exists. The wrapper passes the inner
 * adapter's change notices on to the grid and is detached from that adapter when it is replaced.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid with full-width header rows above its items. Each header takes a whole row: the grid's
 * adapter is wrapped so that a header is followed by empty cells up to the row's end.
 * getWrapedAdapter gives back the adapter that was set.
 */
public class HeaderGridView extends GridView {

    /**
     * Header holders in display order; the holder at index i fills the i-th header row.
     */
    private final List<View> headers = new ArrayList<View>();
    private ListAdapter wrappedAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new header only reaches the grid at the next setAdapter call; an adapter that is already
     * wrapped keeps its old header count.
     */
    public void addHeaderView(View view) {
        FrameLayout holder = new FullWidthLayout(getContext());
        holder.addView(view);
        headers.add(holder);
    }

    public ListAdapter getWrapedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        wrappedAdapter = adapter;
        // Detaches the old wrapper from its inner adapter first, so a replaced adapter stops
        // forwarding change notices to this grid.
        if (getAdapter() instanceof HeaderAdapter) {
            ((HeaderAdapter) getAdapter()).release();
        }
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    /**
     * Clamps to at least 1, so headerCells and the division and modulo in getView never see a zero
     * or negative column count, whatever getNumColumns returns.
     */
    private int columns() {
        return Math.max(1, getNumColumns());
    }

    /** Measures its child at the grid's full width. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's width minus its side padding, e.g. 720 - 16 - 16 = 688 px; while the grid
            // is still unmeasured this is 0 or less, and the spec passed in is kept.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        /**
         * One row of cells per header: 2 headers in 3 columns give 6, so positions 0-5 are header
         * cells and position 7 maps to inner item 1.
         */
        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are kept out of view recycling, so each call returns the same header
            // holder or a fresh filler.
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            View header = headers.get(position / columns());
            // The first cell of a header row shows the header. With 3 columns, position 3 gives
            // header 1 and positions 4 and 5 give fillers.
            if (position % columns() == 0) {
                return header;
            }
            View filler = new View(parent.getContext());
            // The filler matches the header's height so the cells of the row line up; before the
            // header is laid out, this height is 0.
            filler.setMinimumHeight(header.getHeight());
            return filler;
        }
    }
}
