/*
 * A ListView with a tappable refresh row on top and a load-more row at the bottom. Either row is
 * shown only after setPullRefreshEnable or setPullLoadEnable is called with true. A tap calls the
 * listener and sets a busy flag; further taps are ignored until stopRefresh or stopLoadMore clears
 * that flag.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a refresh row on top (showing when it was last refreshed) and a load-more row at the
 * bottom. Tapping a row asks the listener to refresh or to load more, once until the matching
 * stop call.
 */
public class XListView extends ListView {

    /**
     * Gets refresh and load-more requests; it is called on the UI thread by the rows' click
     * handlers.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener listener;
    private final TextView headerView;
    private final TextView footerView;
    /**
     * Set when a request is sent and cleared only by the matching stop call; while set, taps on
     * that row do nothing.
     */
    private boolean refreshing;
    private boolean loading;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView = row(context);
        footerView = row(context);
        headerView.setText("↻");
        footerView.setText("…");
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the tap is dropped and the flag stays clear, so a later tap
                // can still send the request.
                if (!refreshing && listener != null) {
                    refreshing = true;
                    listener.onRefresh();
                }
            }
        });
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && listener != null) {
                    loading = true;
                    listener.onLoadMore();
                }
            }
        });
    }

    private static TextView row(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the row first, so repeated calls with true do not add the row twice.
     */
    public void setPullRefreshEnable(boolean enable) {
        removeHeaderView(headerView);
        if (enable) {
            addHeaderView(headerView);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        removeFooterView(footerView);
        if (enable) {
            addFooterView(footerView);
        }
    }

    /**
     * Replaces the header's whole text, keeping the refresh symbol in front of the given time.
     */
    public void setRefreshTime(String time) {
        headerView.setText("↻ " + time);
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void stopLoadMore() {
        loading = false;
    }
}
