/*
 * Lets the user search one group's members and pick a single member, handing that choice back to
 * the calling activity. performSearch hides the title, asks UserTask for the group's members that
 * match the keyword, wraps each hit as a DetailedStaffItem and passes the list to the adapter, or
 * shows the no-result view when nothing matches. The adapter draws each row with an avatar and a
 * highlighted alias or name, and when there is exactly one result it also loads the department
 * path in the background. Clicking a row places ALL_MEMBER = false and the member's UserInfo in an
 * intent, then sets RESULT_OK and finishes the host, but only when the context is a
 * FragmentActivity.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MentionGroupMemberSearchFragment extends DetailSearchFragment {


    @Override
    protected void performSearch(final String keyword) {
        // The title view is hidden on every search, so this screen shows results without a header.
        titleView.setVisibility(View.GONE);
        // The group comes from the fragment's arguments and is kept final so the callback below
        // can capture it.
        final String groupId = getArguments().getString("groupId");
        // Searches members of the group in the "groupId" argument. Each hit becomes a
        // DetailedStaffItem without a group nickname lookup.
        UserTask.getInstance().searchStaffFromGroup(keyword, groupId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                // The unchecked cast assumes searchStaffFromGroup delivers a list of
                // SearchStaffInfo.
                handleMemberList((List<SearchStaffInfo>) result);
            }

            private void handleMemberList(List<SearchStaffInfo> members) {
                List<SearchItem> items = new ArrayList<>();
                for(SearchStaffInfo member : members) {
                    // Each item keeps the alias and name match offsets from SearchStaffInfo, and
                    // bindItem reads those offsets for highlighting.
                    items.add(new SearchItem.DetailedStaffItem(member));
                }
                // An empty result shows the no-result view instead of updating the adapter.
                if(items.size() == 0) {
                    showNoResult(keyword);
                } else {
                    // This replaces the adapter's rows, and the number of hits is passed on to
                    // updateResultTitle.
                    adapter.setItems(items, 9);
                    updateResultTitle(items.size());
                }
            }
        });
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new MentionGroupMemberAdapter(getContext());
    }

    /**
     * bindItem casts every row to DetailedStaffItem, so only lists built from DetailedStaffItem
     * can be set on this adapter.
     */
    private class MentionGroupMemberAdapter extends SearchResultAdapter {

        MentionGroupMemberAdapter(Context context) {
            super(context);
        }

        @Override
        protected android.view.View.OnClickListener createItemClickListener(final View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a FragmentActivity context can receive the result. With any other
                    // context the click builds the intent but does nothing with it.
                    FragmentActivity dependent = null;
                    if(context instanceof  FragmentActivity) {
                        dependent = (FragmentActivity)context;
                    }
                    SearchItem item = items.get(position);
                    // Clicking a row of any other SearchItem type does nothing.
                    if(item instanceof SearchItem.DetailedStaffItem) {
                        SearchItem.DetailedStaffItem staff = (SearchItem.DetailedStaffItem) item;
                        // The raw portraitUrl is used here, not the generated default avatar that
                        // bindItem shows.
                        UserInfo userInfo = new UserInfo(staff.id, staff.name, Uri.parse(staff.portraitUrl));
                        Intent intent = new Intent();
                        // ALL_MEMBER = false marks a single picked member, whose UserInfo carries
                        // id, name and portrait.
                        intent.putExtra(Const.ALL_MEMBER, false);
                        intent.putExtra(Const.USER_INFO, userInfo);
                        if (dependent != null) {
                            // Returns the chosen member to the caller and closes this screen in
                            // one step.
                            dependent.setResult(Activity.RESULT_OK, intent);
                            dependent.finish();
                        }
                    }
                }
            };
        }

        @Override
        protected void bindItem(final ViewHolder holder, int position) {
            // One span is created per bind and applied to whichever title text gets highlighted.
            ForegroundColorSpan redSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));

            final SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
            // An empty portraitUrl is replaced by a default avatar generated from the name and id,
            // and only the displayed avatar changes.
            String avatarUri = item.portraitUrl;
            if(TextUtils.isEmpty(avatarUri)) {
                avatarUri = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(avatarUri));

            // The alias takes priority over the name for the title. With exactly one result, an
            // alias miss shows "alias(name)" with the name match highlighted.
            if(!TextUtils.isEmpty(item.alias)) {
                if (totalCount == 1) {
                    // Both offsets being non-negative means the alias itself matched, and the span
                    // covers start up to but not including end.
                    if(item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        SpannableStringBuilder spanNames = new SpannableStringBuilder(item.alias);
                        spanNames.setSpan(redSpan, item.aliasMatchStart, item.aliasMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(spanNames);
                    } else {
                        if(!TextUtils.isEmpty(item.name) && item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                            // Offsets are taken before the name is appended. Example: alias "Bob",
                            // name "Robert", match 0..3. "Bob(" has length 4, so 4..7 colours
                            // "Rob".
                            StringBuilder sb = new StringBuilder(item.alias + "(");
                            int start = sb.length() + item.nameMatchStart;
                            int end = sb.length() + item.nameMatchEnd;
                            sb.append(item.name + ")");
                            SpannableStringBuilder spanAccount = new SpannableStringBuilder(sb);
                            spanAccount.setSpan(redSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.title.setText(spanAccount);
                        } else if(item.nameMatchStart == -2 || item.aliasMatchStart == -2){
                            holder.title.setText(item.alias);
                        }
                    }
                } else {
                    // With any count other than one, only the alias is shown, coloured only when
                    // the alias matched. For example, alias "Anna" with a match of 0..2 colours
                    // "An".
                    SpannableStringBuilder spanNames = new SpannableStringBuilder(item.alias);
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        spanNames.setSpan(redSpan, item.aliasMatchStart, item.aliasMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.title.setText(spanNames);
                }
            } else if(!TextUtils.isEmpty(item.name)) {
                // When there is no alias, the name is the title. A match highlights it, and a
                // start of -2 shows it plain.
                if (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                    SpannableStringBuilder spanAccount = new SpannableStringBuilder(item.name);
                    spanAccount.setSpan(redSpan, item.nameMatchStart, item.nameMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(spanAccount);
                } else if(item.nameMatchStart == -2) {
                    holder.title.setText(item.name);
                }
            }

            // The department path is loaded asynchronously, and only when there is exactly one
            // result.
            if(!TextUtils.isEmpty(item.departName) && totalCount == 1) {
                // The tag records which staff member this detail view belongs to, and clearing the
                // text removes a path left over from an earlier bind.
                final String staffId = item.id;
                holder.detail.setText("");
                holder.detail.setTag(staffId);
                OrganizationTask.getInstance().getStaffDepartmentPath(item.id, new SimpleResultCallback() {
                    @Override
                    public void onSuccessOnUiThread(Object result) {
                        handleDepartmentPath((List<DepartmentPathInfo>) result);
                    }
                    private void handleDepartmentPath(List<DepartmentPathInfo> path) {
                        // A recycled holder that has been rebound to someone else carries a
                        // different tag object, so a late answer for the old member is dropped.
                        // The identity check works because the tag is the same staffId object
                        // stored above.
                        if (holder.detail.getTag() != staffId) {
                            return;
                        }
                        StringBuilder sb = new StringBuilder("");
                        // Joins department names with ">" and trims the trailing one, so ["A",
                        // "B"] gives "A>B".
                        for(DepartmentPathInfo info : path) {
                            sb.append(info.getDepartmentName()).append(">");
                        }
                        // An empty path leaves the builder at length 0, so nothing is deleted and
                        // the detail stays empty. A one-level path "A>" becomes "A".
                        if(sb.length() > 1){
                            sb.delete(sb.length()-1,sb.length());
                        }
                        holder.detail.setText(sb.toString());
                    }
                });
                // The line is shown straight away and stays blank until the callback fills in the
                // path.
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                holder.detail.setVisibility(View.GONE);
            }
            // A row is chosen by clicking it, so the checkbox is always hidden.
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
