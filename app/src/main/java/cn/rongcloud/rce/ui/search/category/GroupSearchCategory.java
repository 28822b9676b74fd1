/*
 * Searches groups in the local store by keyword and presents the matches in a summary block whose
 * title includes the number of matches. search queries the group store. When the keyword is still
 * current and the category is not cancelled, showResults wraps each match as a group item, creates
 * or reuses the summary view, and passes it to the callback. It passes null when nothing matched.
 */
package cn.rongcloud.rce.ui.search.category;

import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchSummaryView;
import cn.rongcloud.rce.ui.search.detail.GroupSearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 群组搜索类型
 */
public class GroupSearchCategory extends SearchCategory {

    public GroupSearchCategory(Context context) {
        super(context);
    }

    private SearchSummaryView createSummaryView(int count) {
        GroupSearchFragment.GroupSearchParams groupSearchParams = new GroupSearchFragment.GroupSearchParams(getContext(), true);
        SearchSummaryView summaryView = new SearchSummaryView(context, groupSearchParams);
        summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_group, count),
                context.getString(R.string.rce_search_group_category));
        // The more action starts the group search screen with the query as it stands at click
        // time.
        summaryView.setShowMoreClickListener(new SearchSummaryView.OnShowMoreClickListener() {
            @Override
            public void onShowMore() {
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("type", SearchActivity.TYPE_GROUP_SEARCH);
                intent.putExtra("search_text", query);
                context.startActivity(intent);
            }
        });
        return summaryView;

    }

    private void showResults(String keyword, List<SearchGroupInfo> groupInfos, CategoryResultCallback callback) {
        // The keyword is checked here and again in the search callback. Either check alone is
        // enough to drop a reply for an older keyword, and a cancelled category reports nothing.
        if (cancelled || !query.equals(keyword)) {
            return;
        }
        ArrayList<SearchItem.GroupItem> results = new ArrayList<>();
        for (SearchGroupInfo groupInfo : groupInfos) {
            results.add(new SearchItem.GroupItem(groupInfo));
        }
        if (results.isEmpty()) {
            callback.onResult(null);
        } else {
            if (summaryView == null) {
                // The count given at creation is replaced just below on every result. A view first
                // built for 2 matches shows 5 after a later search returns 5.
                summaryView = createSummaryView(results.size());
            }
            summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_group, results.size()),
                    context.getString(R.string.rce_search_group_category));
            summaryView.showResults(results, 2);
            callback.onResult(summaryView);
        }
    }

    @Override
    void search(final String keyword, final CategoryResultCallback callback) {
        // The callback interprets the store's reply as a list of SearchGroupInfo and reaches
        // showResults only while the keyword is still the current query.
        GroupTask.getInstance().searchGroupFromDb(keyword, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                onResults((List<SearchGroupInfo>) result);
            }

            private void onResults(List<SearchGroupInfo> groupInfos) {
                if (query.equals(keyword)) {
                    showResults(keyword, groupInfos, callback);
                }
            }
        });
    }
}
