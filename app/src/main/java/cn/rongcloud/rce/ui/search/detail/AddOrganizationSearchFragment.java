/*
 * Searches departments by a query and lets the user open a matched department to pick contacts,
 * then returns the newly picked user IDs to the calling activity. performSearch sends the query to
 * OrganizationTask, and its UI-thread callback hands the results to showResults, which wraps each
 * one as an organization item and either shows the empty state or fills the adapter. The nested
 * adapter draws each department with its matched name range highlighted and fetches its department
 * path asynchronously. Each row is tagged so that a late reply for a recycled row is dropped.
 * onContentReady wires the bottom bar's count and confirm buttons to the selection returned by
 * getSelectedContacts().
 */
package cn.rongcloud.rce.ui.search.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactActivity;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddOrganizationSearchFragment extends DetailSearchFragment {

    /**
     * Read from the "type" argument in onCreate.
     */
    private int searchType;

    /**
     * An empty list goes to showNoResult with the query. Otherwise the adapter gets the items with
     * the fixed second argument 24, and the title shows the match count: for example, 3
     * departments give a count of 3.
     */
    private void showResults(List<SearchOrganizationInfo> results, String query) {
        ArrayList<SearchItem> items = new ArrayList<>();
        for (SearchOrganizationInfo result : results) {
            items.add(new SearchItem.OrganizationItem(result));
        }
        if (items.isEmpty()) {
            showNoResult(query);
        } else {
            adapter.setItems(items, 24);
            updateResultTitle(items.size());
        }
    }

    @Override
    protected void onContentReady() {
        // The bottom bar is shown for this flow: the count button opens the review screen and the
        // confirm button returns the result.
        bottomBar.setVisibility(View.VISIBLE);
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, a tap on the count is ignored.
                if (getSelectedContacts().size() > 0) {
                    Intent intent = new Intent(getActivity(), SelectedContactActivity.class);
                    // This is started through the hosting activity, so the result is delivered
                    // there with request code SEARCH_DETAIL, not to this fragment.
                    getActivity().startActivityForResult(intent, IntentRequestCode.SEARCH_DETAIL);
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only IDs not already in selectedContacts are returned. For example, a selection
                // {a, b, c} with selectedContacts [a] returns [b, c]. When selectedContacts is
                // null, every selected ID is returned.
                ArrayList<String> selectedUsers = new ArrayList<>();
                for (String userId : getSelectedContacts().keySet()) {
                    if (selectedContacts == null || !selectedContacts.contains(userId)) {
                        selectedUsers.add(userId);
                    }
                }

                Intent intent = new Intent();
                intent.putStringArrayListExtra("selectedContacts", selectedUsers);
                // The caller receives the IDs under the "selectedContacts" extra, and then the
                // hosting activity closes.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    protected void performSearch(final String query) {
        // Only the success callback is handled, and it runs on the UI thread. The query is kept so
        // the empty state can show it.
        OrganizationTask.getInstance().searchOrganization(query, new SimpleResultCallback<List<SearchOrganizationInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchOrganizationInfo> result) {
                showResults(result, query);
            }
        });
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new OrganizationSearchAdapter(getContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be given arguments. Without them, getArguments() returns null and this
        // line throws.
        searchType = getArguments().getInt("type");
    }

    /**
     * Renders department results and opens a checkbox contact picker scoped to the tapped
     * department.
     */
    public static class OrganizationSearchAdapter extends SearchResultAdapter {

        public OrganizationSearchAdapter(Context context) {
            super(context);
        }

        @Override
        protected View.OnClickListener createItemClickListener(View item, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the listener is built, and the item is looked
                    // up by that index at tap time.
                    SearchItem.OrganizationItem searchItem = (SearchItem.OrganizationItem) items.get(position);
                    Intent intent = new Intent(context, SelectContactActivity.class);
                    SelectConfig selectConfig = new SelectConfig();
                    // The picker starts from the adapter's context as a plain activity, not for a
                    // result, and it receives the department ID as "depart_id".
                    selectConfig.setShowCheckBox(true);
                    intent.putExtra("selectConfig", selectConfig);
                    intent.putExtra("depart_id", searchItem.id);
                    context.startActivity(intent);
                }
            };
        }

        @Override
        protected void bindItem(final ViewHolder holder, int position) {
            SearchItem.OrganizationItem item = (SearchItem.OrganizationItem) items.get(position);
            ForegroundColorSpan matchColor = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
            SpannableStringBuilder title = new SpannableStringBuilder(item.name);
            // Only the matched range of the name is colored. For example, "Sales Team" with a
            // match of 0..5 colors "Sales". The count suffix is appended after the range, and an
            // exclusive-exclusive span does not grow to cover it.
            title.setSpan(matchColor, item.nameMatchStart, item.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.append(context.getString(R.string.rce_search_result_item, item.count));
            holder.title.setText(title);

            holder.portrait.setAvatar(item.portraitUrl, R.drawable.rce_ic_tab_team);
            // Department rows never show a checkbox.
            holder.checkBox.setVisibility(View.GONE);
            final Object departId = item.id;
            // The detail view is tagged with this department's ID and cleared before the async
            // path request, so a reused row shows no stale path while it waits.
            holder.detail.setTag(departId);
            holder.detail.setText("");
            OrganizationTask.getInstance().getDepartmentPath(item.id, new SimpleResultCallback<List<DepartmentPathInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<DepartmentPathInfo> result) {
                    // If the holder has been rebound to another department in the meantime, its
                    // tag no longer equals departId and this reply is ignored.
                    if (!departId.equals(holder.detail.getTag())) {
                        return;
                    }
                    StringBuilder sb = new StringBuilder("");
                    for (DepartmentPathInfo path : result) {
                        sb.append(path.getDepartmentName()).append(">");
                    }
                    // Removes the trailing '>'. For example, [Head, Sales] builds "Head>Sales>",
                    // which becomes "Head>Sales". An empty path leaves the builder empty, so the
                    // detail view is hidden.
                    if (sb.length() > 1) {
                        sb = sb.delete(sb.length() - 1, sb.length());
                    }
                    if (!TextUtils.isEmpty(sb.toString())) {
                        holder.detail.setText(sb.toString());
                        holder.detail.setVisibility(View.VISIBLE);
                    } else {
                        holder.detail.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
