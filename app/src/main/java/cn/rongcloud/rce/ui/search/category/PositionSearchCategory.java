/*
 * Runs the position part of a combined search and reports a summary view, or null, through the
 * caller's callback. For users other than visitors, search asks UserTask for staff whose position
 * matches. The UI-thread reply goes on only while its keyword still equals the category's query
 * field. showResults wraps each match as a StaffItem and fills a summary view that is built on
 * first use, then reused and retitled by later searches.
 */
package cn.rongcloud.rce.ui.search.category;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchSummaryView;
import cn.rongcloud.rce.ui.search.detail.PositionSearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 职位搜索类型
 */
public class PositionSearchCategory extends SearchCategory {

    public PositionSearchCategory(Context context) {
        super(context);
    }


    /**
     * Built once and then reused. The "more" row opens SearchActivity with type 22 and the query
     * current at click time.
     */
    private SearchSummaryView createSummaryView(int count) {
        // The adapter lives as long as the view, which this category builds only once.
        PositionSearchFragment.PositionResultAdapter positionResultAdapter = new PositionSearchFragment.PositionResultAdapter(context, true);
        SearchSummaryView summaryView = new SearchSummaryView(context, positionResultAdapter);
        summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_position, count),
                context.getString(R.string.rce_search_position_category));
        summaryView.setShowMoreClickListener(new SearchSummaryView.OnShowMoreClickListener() {
            @Override
            public void onShowMore() {
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("type", SearchActivity.TYPE_POSITION_SEARCH);
                intent.putExtra("search_text", query);
                context.startActivity(intent);
            }
        });
        return summaryView;

    }

    /**
     * No matches report null. Otherwise the same view is filled again and titled with this
     * search's count, for example 5.
     */
    private void showResults(List<SearchStaffInfo> staffInfos, CategoryResultCallback callback) {
        // A new list is made on each call, so the earlier search's items are not merged in.
        ArrayList<SearchItem.StaffItem> results = new ArrayList<>();
        for (SearchStaffInfo info : staffInfos) {
            results.add(new SearchItem.StaffItem(info));
        }
        // An empty reply still calls back, with null, so the caller is not left waiting.
        if (results.isEmpty()) {
            callback.onResult(null);
        } else {
            if (summaryView == null) {
                summaryView = createSummaryView(results.size());
            }
            // For example, a first search with 6 matches titles the view with 6, and a later one
            // with 2 must reset it to 2.
            summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_position, results.size()),
                    context.getString(R.string.rce_search_position_category));
            summaryView.showResults(results, 22);
            callback.onResult(summaryView);
        }
    }

    /**
     * The query parameter hides the field of the same name, which startSearch has already set. For
     * visitors nothing is searched and the callback is never called.
     */
    @Override
    void search(final String query, final CategoryResultCallback callback) {
        // The cached staff record is checked on every call, so the visitor rule follows the
        // current user type.
        if (!CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.VISITOR)) {
            // The keyword sent is the parameter captured here, and the field may have moved on by
            // the time the reply comes.
            UserTask.getInstance().searchStaffPosition(query, null, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object result) {
                    onResults((List<SearchStaffInfo>) result);
                }

                private void onResults(List<SearchStaffInfo> staffInfos) {
                    // A null on either side is accepted by TextUtils.equals, so this check cannot
                    // throw.
                    if (!TextUtils.equals(query, PositionSearchCategory.this.query)) {
                        return;
                    }
                    showResults(staffInfos, callback);
                }
            });

        }
    }
}
