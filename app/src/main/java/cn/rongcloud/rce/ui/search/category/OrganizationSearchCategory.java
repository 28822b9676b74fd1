/*
 * Runs the organization part of a combined search and reports a summary view, or null, through the
 * caller's callback. search asks OrganizationTask for matches unless the user is a visitor. Its
 * reply on the UI thread is passed on only while its keyword still equals the category's query
 * field. showResults wraps each match as an OrganizationItem and fills the summaryView field,
 * which is built on first use and then reused and retitled by every later search.
 */
package cn.rongcloud.rce.ui.search.category;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchSummaryView;
import cn.rongcloud.rce.ui.search.detail.OrganizationSearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 组织搜索类型
 */
public class OrganizationSearchCategory extends SearchCategory {

    public OrganizationSearchCategory(Context context) {
        super(context);
    }

    /**
     * Built once and then reused. The "more" row opens SearchActivity with type 24 and the query
     * current at click time.
     */
    private SearchSummaryView createSummaryView(int count) {
        // Made once with the view, so every later search shows its items through this same
        // adapter.
        OrganizationSearchFragment.OrganizationResultAdapter organizationSearchAdapter = new OrganizationSearchFragment.OrganizationResultAdapter(context, true);
        SearchSummaryView summaryView = new SearchSummaryView(context, organizationSearchAdapter);
        // The count set here belongs to the first search only, and showResults sets the title
        // again on each call.
        summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_organization, count),
                context.getString(R.string.rce_search_organization_category));
        summaryView.setShowMoreClickListener(new SearchSummaryView.OnShowMoreClickListener() {
            @Override
            public void onShowMore() {
                Intent intent = new Intent(context, SearchActivity.class);
                // Only the type and the search text are passed here, and no titleType extra is
                // set.
                intent.putExtra("type", SearchActivity.TYPE_ORGANIZATION_SEARCH);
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
    private void showResults(List<SearchOrganizationInfo> organizationInfos, CategoryResultCallback callback) {
        // Built fresh on each call, so no items carry over from an earlier search.
        ArrayList<SearchItem.OrganizationItem> results = new ArrayList<>();
        for (SearchOrganizationInfo info : organizationInfos) {
            results.add(new SearchItem.OrganizationItem(info));
        }
        if (results.isEmpty()) {
            callback.onResult(null);
        } else {
            // Only a non-empty result builds the view, so if the first searches find nothing the
            // field stays null.
            if (summaryView == null) {
                summaryView = createSummaryView(results.size());
            }
            summaryView.setTitleAndMoreText(context.getString(R.string.rce_search_organization, results.size()),
                    context.getString(R.string.rce_search_organization_category));
            // The callback gets the same view object on every non-empty search.
            summaryView.showResults(results, 24);
            callback.onResult(summaryView);
        }
    }

    /**
     * The query parameter hides the field of the same name, which startSearch has already set. For
     * visitors nothing is searched and the callback is never called.
     */
    @Override
    void search(final String query, final CategoryResultCallback callback) {
        // The user type is read from the cache on each call, so a change between searches takes
        // effect on the next one.
        if (!CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.VISITOR)) {
            OrganizationTask.getInstance().searchOrganization(query, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object result) {
                    onResults((List<SearchOrganizationInfo>) result);
                }

                private void onResults(List<SearchOrganizationInfo> organizationInfos) {
                    // TextUtils.equals accepts null on either side, so a null field cannot throw
                    // here, unlike query.equals in the other categories.
                    if (!TextUtils.equals(query, OrganizationSearchCategory.this.query)) {
                        return;
                    }
                    showResults(organizationInfos, callback);
                }
            });

        }
    }
}
