/*
 * Builds a vertical block for one search category: a title, a list of results drawn by a supplied
 * SearchResultAdapter, and a "more" row. The owner sets the title and more text, calls showResults
 * to load items, and calls refresh to redraw after items change in place. The more row forwards
 * clicks to an OnShowMoreClickListener. After each load, the list's height is set to the measured
 * total of its rows, so the list takes exactly the space those rows need.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;

import java.util.ArrayList;

public class SearchSummaryView extends LinearLayout {

    private TextView titleView;
    private TextView moreTextView;
    private View moreView;
    private ListView listView;
    private SearchResultAdapter adapter;
    private OnShowMoreClickListener showMoreListener;

    public SearchSummaryView(Context context, SearchResultAdapter adapter) {
        super(context);
        initView(context, adapter);
    }

    private void initView(Context context, SearchResultAdapter adapter) {
        inflate(context, R.layout.rce_view_search_summary, this);
        titleView = (TextView) findViewById(R.id.tv_title);
        this.adapter = adapter;

        moreView = findViewById(R.id.ll_show_more);
        moreTextView = (TextView) findViewById(R.id.tv_show_more_text);
        listView = (ListView) findViewById(R.id.lv_search_result);
        listView.setAdapter(adapter);
        // The listener is read at click time, so setShowMoreClickListener may be called after
        // construction.
        moreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showMoreListener != null) {
                    showMoreListener.onShowMore();
                }
            }
        });
    }

    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if(listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        View view = null;

        // Builds each row once, with no recycled view, and measures it without constraints. For
        // example, 3 rows of 60px with a 1px divider give a height of 180 + 1 × 2 = 182.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void setTitleAndMoreText(String title, String more) {
        titleView.setText(title);
        setMoreViewText(more);
    }


    public void showResults(ArrayList<? extends SearchItem> results, int type) {
        // Null or empty results leave the view exactly as it was, including its visibility. The
        // more row appears only for more than 3 results, so 3 results hide it and 4 show it.
        if (results != null && results.size() != 0) {
            setVisibility(View.VISIBLE);
            moreView.setVisibility(results.size() > 3 ? View.VISIBLE : View.GONE);
            adapter.setItems(results, type);
            setListViewHeightBasedOnChildren(listView);
        }
    }

    void setMoreViewText(String category) {
        // The more label is the localized prefix followed directly by the category text, with no
        // separator added between them.
        StringBuilder sb = new StringBuilder(getContext().getString(R.string.rce_search_result_more)).append(category);
        moreTextView.setText(sb.toString());
    }


    // listener
    public void setShowMoreClickListener(OnShowMoreClickListener showMoreClickListener) {
        this.showMoreListener = showMoreClickListener;
    }

    public interface OnShowMoreClickListener {
        void onShowMore();
    }
}
