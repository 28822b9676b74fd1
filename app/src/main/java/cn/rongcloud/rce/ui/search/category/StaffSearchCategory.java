/*
 * Searches people for a keyword and shows the matches in a summary block titled with their count.
 * A visitor account searches only its friends by name, and any other account uses the staff
 * search. Both paths check that the keyword is still the current query and then call showResults.
 * showResults wraps each match, creates or reuses the summary view, and hands it to the callback,
 * or hands null when nothing matched.
 */
package cn.rongcloud.rce.ui.search.category;

import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchSummaryView;
import cn.rongcloud.rce.ui.search.detail.ContactSearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 好友搜索类型
 */
public class StaffSearchCategory extends SearchCategory {

    public StaffSearchCategory(Context context) {
        super(context);
    }

    /**
     * Runs only on the first non-empty result, and the view is kept for later keywords. Clicking
     * more opens the contact search screen for the query current at that moment.
     */
    private SearchSummaryView createSummaryView(int count) {
        ContactSearchFragment.ContactSearchAdapter contactSearchAdapter = new ContactSearchFragment.ContactSearchAdapter(context, true);
        SearchSummaryView summaryView = new SearchSummaryView(context, contactSearchAdapter);
        summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_friend, count),
                context.getString(R.string.rce_search_friend_category));
        summaryView.setShowMoreClickListener(new SearchSummaryView.OnShowMoreClickListener() {
            @Override
            public void onShowMore() {
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("type", SearchActivity.TYPE_CONTACT_SEARCH);
                intent.putExtra("search_text", query);
                context.startActivity(intent);
            }
        });
        return summaryView;

    }

    private void showResults(List<SearchStaffInfo> staffInfos, CategoryResultCallback callback) {
        // Only the cancel flag is checked here. The check that the keyword is still current
        // happens in each search callback before this method is called.
        if (cancelled) {
            return;
        }
        ArrayList<SearchItem.DetailedStaffItem> results = new ArrayList<>();
        for (SearchStaffInfo staffInfo : staffInfos) {
            results.add(new SearchItem.DetailedStaffItem(staffInfo));
        }
        if (results.isEmpty()) {
            callback.onResult(null);
        } else {
            if (summaryView == null) {
                summaryView = createSummaryView(results.size());
            }
            // The title is refreshed with each result's size. A reused view first built for 3
            // matches shows 7 after a search returning 7.
            summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_friend, results.size()),
                    context.getString(R.string.rce_search_friend_category));
            summaryView.showResults(results, 1);
            callback.onResult(summaryView);

        }
    }

    @Override
    public void search(final String keyword, final CategoryResultCallback callback) {
        // 游客身份只搜索好友
        if (CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.VISITOR)) {
            // Both branches deliver a list of SearchStaffInfo, so showResults handles friend and
            // staff matches the same way.
            FriendTask.getInstance().searchFriendsWithName(keyword, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object result) {
                    onResults((List<SearchStaffInfo>) result);
                }

                private void onResults(List<SearchStaffInfo> staffInfos) {
                    if (query.equals(keyword)) {
                        showResults(staffInfos, callback);
                    }
                }
            });

        } else {
            // Non-visitor accounts use the staff search. As in the friend branch, the reply is
            // used only while its keyword is still the current query.
            UserTask.getInstance().searchStaff(keyword, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object result) {
                    onResults((List<SearchStaffInfo>) result);
                }

                private void onResults(List<SearchStaffInfo> staffInfos) {
                    if (query.equals(keyword)) {
                        showResults(staffInfos, callback);
                    }
                }
            });
        }
    }
}
