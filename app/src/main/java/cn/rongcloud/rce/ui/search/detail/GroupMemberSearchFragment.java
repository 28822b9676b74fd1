/*
 * Searches a group's members by keyword and lists matching staff, with highlighted matches.
 * Tapping a result either passes the member to contactPicker, when one is set, or opens that
 * member's detail screen. When totalCount is 1, rows get a richer title and an asynchronously
 * loaded department path in the detail line. Otherwise rows show the alias or the name and nothing
 * more.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberSearchFragment extends DetailSearchFragment {

    @Override
    protected void performSearch(final String keyword) {
        // groupId is read from the arguments on every search rather than being cached in a field.
        final String groupId = getArguments().getString("groupId");
        UserTask.getInstance().searchStaffFromGroup(keyword, groupId, new SimpleResultCallback() {
            public void onSearchResultLoaded(List<SearchStaffInfo> list) {
                List<SearchItem> items = new ArrayList<>();
                for (SearchStaffInfo info : list) {
                    items.add(new SearchItem.DetailedStaffItem(info));
                }

                if (items.size() == 0) {
                    showNoResult(keyword);
                } else {
                    // An empty result shows the no-result view and leaves the previous list
                    // untouched.
                    adapter.setItems(items, 8);
                    updateResultTitle(items.size());
                }
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                onSearchResultLoaded((List) o);
            }
        });
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new MemberSearchAdapter(getContext());
    }

    private class MemberSearchAdapter extends SearchResultAdapter {
        MemberSearchAdapter(Context context) {
            super(context);
        }

        @Override
        protected View.OnClickListener createItemClickListener(final View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A set contactPicker turns a tap into a selection that returns id, name and
                    // portrait URL; otherwise the tap opens UserDetailActivity with only the id.
                    if (contactPicker != null) {
                        String userId = items.get(position).id;
                        String userName = items.get(position).name;
                        String portrait = items.get(position).portraitUrl;
                        contactPicker.onContactSelected(userId, userName, portrait);
                    } else {
                        Intent showDetail = new Intent(context, UserDetailActivity.class);
                        showDetail.putExtra(Const.USER_ID, items.get(position).id);
                        context.startActivity(showDetail);
                    }

                }
            };
        }

        @Override
        protected void bindItem(final ViewHolder holder, int position) {
            ForegroundColorSpan highlight = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
            SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
            String avatar = item.portraitUrl;
            if (TextUtils.isEmpty(avatar)) {
                avatar = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(avatar));

            if (!TextUtils.isEmpty(item.alias)) {
                // With totalCount of 1, an alias match is highlighted in the alias itself, and a
                // name match is shown as "alias(name)". If start is -2 on either field, the plain
                // alias is shown. In any other case the title is not set.
                if (totalCount == 1) {
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        SpannableStringBuilder sp = new SpannableStringBuilder(item.alias);
                        sp.setSpan(highlight, item.aliasMatchStart, item.aliasMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sp);
                    } else if (!TextUtils.isEmpty(item.name) && item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                        StringBuilder builder = new StringBuilder(item.alias + "(");
                        // Name match offsets are shifted by the length of "alias(". Example: alias
                        // "Tom", name "Thomas", name match 0..2 gives the builder "Tom(" of length
                        // 4, so the span is 4..6 and covers "Th" in "Tom(Thomas)".
                        int start = builder.length() + item.nameMatchStart;
                        int end = builder.length() + item.nameMatchEnd;
                        builder.append(item.name + ")");
                        SpannableStringBuilder sp = new SpannableStringBuilder(builder);
                        sp.setSpan(highlight, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sp);
                    } else if (item.nameMatchStart == -2 || item.aliasMatchStart == -2) {
                        holder.title.setText(item.alias);
                    }
                } else {
                    // With any other totalCount, only the alias is shown, highlighted when its
                    // match range is valid.
                    SpannableStringBuilder sp = new SpannableStringBuilder(item.alias);
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        sp.setSpan(highlight, item.aliasMatchStart, item.aliasMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.title.setText(sp);
                }
            } else if (!TextUtils.isEmpty(item.name)) {
                if (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                    SpannableStringBuilder sp = new SpannableStringBuilder(item.name);
                    sp.setSpan(highlight, item.nameMatchStart, item.nameMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(sp);
                } else if (item.nameMatchStart == -2) {
                    holder.title.setText(item.name);
                }
            }
            // The department path is loaded only when totalCount is 1 and the item has a
            // department name; in every other case the detail line is hidden.
            if (!TextUtils.isEmpty(item.departName) && totalCount == 1) {
                final String staffId = item.id;
                // The detail text is cleared and the holder is tagged with this staff id before
                // the async load, so a recycled row never shows an earlier row's path.
                holder.detail.setText("");
                holder.detail.setTag(staffId);
                OrganizationTask.getInstance().getStaffDepartmentPath(item.id, new SimpleResultCallback() {
                    public void onDepartmentPathLoaded(List<DepartmentPathInfo> list) {
                        // This compares the tag object by reference with the staffId captured for
                        // this bind. If the holder was rebound to another member before the load
                        // finished, the tag differs and the stale path is dropped.
                        if (holder.detail.getTag() != staffId) {
                            return;
                        }
                        // Joins the department names with ">" and then drops the trailing ">".
                        // Example: ["Sales","East"] gives "Sales>East>", then "Sales>East". An
                        // empty list leaves the text empty.
                        StringBuilder sb=new StringBuilder("");
                        for(DepartmentPathInfo departmentPathInfo:list){
                            sb.append(departmentPathInfo.getDepartmentName()).append(">");
                        }
                        if(sb.length()>1) {
                            sb.delete(sb.length() - 1, sb.length());
                        }
                        holder.detail.setText(sb.toString());
                    }

                    @Override
                    public void onSuccessOnUiThread(Object o) {
                        onDepartmentPathLoaded((List) o);
                    }
                });

                holder.detail.setVisibility(View.VISIBLE);
            } else {
                holder.detail.setVisibility(View.GONE);
            }
            // Member rows in this search are never selectable, so the checkbox is always hidden.
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
