/*
 * Searches the organization for entries matching a keyword and lists them with a highlighted name,
 * a count string and a department path. performSearch reads whether contacts are selectable and
 * runs the search, and showResults turns each result into a row. OrganizationResultAdapter is
 * public and can be built in multi-select mode. Tapping a row fetches the company info and then
 * the entry's path, and opens the organization screen there. Each bound row also fetches its path
 * asynchronously and fills it in only if the row still shows the same item.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;
import cn.rongcloud.rce.ui.contact.OrganizationActivity;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CrumbView;

import java.util.ArrayList;
import java.util.List;

public class OrganizationSearchFragment extends DetailSearchFragment {
    /**
     * Read from the arguments on each search and applied to the adapter whenever results are
     * shown.
     */
    private boolean contactSelectable;

    private void showResults(List<SearchOrganizationInfo> organizations, final String keyword){
        List<SearchItem> results = new ArrayList<>();
        for (SearchOrganizationInfo org : organizations){
            results.add(new SearchItem.OrganizationItem(org));
        }
        if (results.isEmpty()) {
            showNoResult(keyword);
        } else {
            // Multi-select is set after the items each time, so the adapter follows the latest
            // argument value.
            adapter.setItems(results, 24);
            adapter.setMultiSelect(contactSelectable);
            updateResultTitle(results.size());
        }
    }

    @Override
    protected void performSearch(final String keyword) {
        // Defaults to false when the argument is absent.
        contactSelectable = getArguments().getBoolean(Const.CONTACT_SELECTABLE, false);
        OrganizationTask.getInstance().searchOrganization(
                keyword, new SimpleResultCallback<List<SearchOrganizationInfo>>() {
            // Only success is handled here, and the rows are built on the UI thread.
            @Override
            public void onSuccessOnUiThread(List<SearchOrganizationInfo> organizationInfos) {
                showResults(organizationInfos, keyword);
            }
        });
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new OrganizationResultAdapter(getActivity());
    }

    public static class OrganizationResultAdapter extends SearchResultAdapter {
        public OrganizationResultAdapter(Context context) {
            super(context);
        }

        /**
         * Lets other screens reuse this adapter with a check box selection mode.
         */
        public OrganizationResultAdapter(Context context, boolean isMultiSelect){
            super(context, isMultiSelect);
        }

        @Override
        protected View.OnClickListener createItemClickListener(View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SearchItem.OrganizationItem organizationItem =
                            (SearchItem.OrganizationItem) items.get(position);
                    // Two lookups run in a chain: the company name is needed first as the root
                    // crumb, then the item's path is fetched.
                    OrganizationTask.getInstance().getCompanyInfo(new SimpleResultCallback<CompanyInfo>() {
                        @Override
                        public void onSuccessOnUiThread(final CompanyInfo companyInfo) {
                            OrganizationTask.getInstance().getDepartmentPath(organizationItem.id, new SimpleResultCallback<List<DepartmentPathInfo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<DepartmentPathInfo> departmentPaths) {
                                    ArrayList<CrumbView.CrumbNode> nodes = new ArrayList<>();

                                    // The company node has an empty id, and the departments follow
                                    // in the order returned. For a path A, B the crumbs are
                                    // company, A, B.
                                    nodes.add(new CrumbView.CrumbNode(companyInfo.getName(), ""));
                                    for (DepartmentPathInfo pathInfo : departmentPaths) {
                                        nodes.add(new CrumbView.CrumbNode(pathInfo.getDepartmentName(), pathInfo.getDepartmentId()));
                                    }

                                    // The adapter holds only a Context, so the organization screen
                                    // starts only when that Context is an Activity.
                                    if (context instanceof Activity) {
                                        Activity activity = (Activity) context;
                                        Intent intent = new Intent(activity, OrganizationActivity.class);
                                        intent.putParcelableArrayListExtra(Const.CRUMB_DATA, nodes);
                                        activity.startActivity(intent);
                                        // In multi-select mode the current screen is closed after
                                        // the new one is started.
                                        if (isMultiSelect()){
                                            activity.finish();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            };
        }

        @Override
        protected void bindItem(final ViewHolder holder, int position) {
            final SearchItem.OrganizationItem organizationItem =
                    (SearchItem.OrganizationItem) items.get(position);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(context, R.color.rce_search_highlight));
            SpannableStringBuilder spannable = new SpannableStringBuilder(organizationItem.name);
            // The match range comes from the search result. It is highlighted before the count
            // text is appended, so appending does not shift it.
            spannable.setSpan(colorSpan, organizationItem.nameMatchStart,
                    organizationItem.nameMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.append(context.getString(R.string.rce_search_result_item, organizationItem.count));
            holder.title.setText(spannable);
            holder.portrait.setAvatar(organizationItem.portraitUrl, R.drawable.rce_ic_tab_team);
            holder.checkBox.setVisibility(View.GONE);
            // The item is stored as the tag so the path callback can tell whether this recycled
            // holder has since been bound to another item.
            holder.detail.setTag(organizationItem);
            OrganizationTask.getInstance().getDepartmentPath(organizationItem.id,
                    new SimpleResultCallback<List<DepartmentPathInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<DepartmentPathInfo> departmentPaths) {
                    // The tag is compared by reference, so a late reply for an earlier item is
                    // dropped.
                    if (holder.detail.getTag() != organizationItem) {
                        return;
                    }
                    StringBuilder orgPath = new StringBuilder("");
                    for (DepartmentPathInfo pathInfo : departmentPaths) {
                        orgPath.append(pathInfo.getDepartmentName()).append(">");
                    }
                    // The trailing separator is removed: names A and B give "A>B>" and then "A>B".
                    if (orgPath.length() >1) {
                        orgPath = orgPath.delete(orgPath.length() - 1, orgPath.length());
                    }
                    // An empty path hides the detail line instead of showing a blank one.
                    if (!TextUtils.isEmpty(orgPath.toString())){
                        holder.detail.setText(orgPath.toString());
                        holder.detail.setVisibility(View.VISIBLE);
                    } else {
                        holder.detail.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
