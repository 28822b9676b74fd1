/*
 * Searches the local group store for groups whose name or members match a keyword, and lists them
 * so that a tap opens the group chat. performSearch asks GroupTask for matches, including
 * discussion groups only when the fragment's "type" argument is 7. It wraps each match in a group
 * item and hands the items to the adapter, or shows the no-result view when none come back. The
 * adapter's bindItem draws the avatar, a type tag, the matched member names or the highlighted
 * group name, and the member count, then limits the title width after layout.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class GroupSearchFragment extends DetailSearchFragment {

    @Override
    protected void performSearch(final String keyword) {
        boolean discussionEnable = getArguments().getInt("type") == 7;
        GroupTask.getInstance().searchGroupFromDb(keyword, discussionEnable, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                handleGroupList((List<SearchGroupInfo>) result);
            }

            private void handleGroupList(List<SearchGroupInfo> groupList){
                List<SearchItem> items = new ArrayList<>();
                for(SearchGroupInfo group : groupList) {
                    items.add(new SearchItem.GroupItem(group));
                }
                if(items.size() == 0) {
                    showNoResult(keyword);
                } else {
                    adapter.setItems(items, 2);
                    updateResultTitle(items.size());
                }
            }
        });
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        return new GroupSearchParams(getContext());
    }

    /**
     * A public static adapter that can also be built in multi-select mode, so it can be used
     * outside this fragment; its rows open a group conversation on click.
     */
    public static class GroupSearchParams extends SearchResultAdapter {

        public GroupSearchParams(Context context) {
            super(context);
        }

        public GroupSearchParams(Context context, boolean isMultiSelectMode) {
            super(context, isMultiSelectMode);
        }

        @Override
        protected View.OnClickListener createItemClickListener(final View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The conversation is opened with the item's id as the group target and its
                    // name as the title.
                    IMTask.IMKitApi.startConversation(context, Conversation.ConversationType.GROUP, items.get(position).id, items.get(position).name);
                }
            };
        }

        @Override
        protected void bindItem(final ViewHolder holder, int position) {
            ForegroundColorSpan redSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));

            final SearchItem.GroupItem item = (SearchItem.GroupItem) items.get(position);
            List<SearchStaffInfo> matchedMember = item.matchMemberList;

            loadItemAvatar(item, holder.portrait);

            // CUSTOM groups get no tag, while DEPARTMENT and ALL groups get their matching label.
            GroupInfo.GroupType type = GroupInfo.GroupType.valueOf(item.groupType);
            if(type!= null && !type.equals(GroupInfo.GroupType.CUSTOM)) {
                holder.type.setVisibility(View.VISIBLE);
                if(type.equals(GroupInfo.GroupType.DEPARTMENT)) {
                    holder.type.setText(R.string.rce_group_tag_department);
                } else if(type.equals(GroupInfo.GroupType.ALL)){
                    holder.type.setText(R.string.rce_group_tag_all);
                }
            } else {
                holder.type.setVisibility(View.GONE);
            }

            // When members matched, the detail line reads the "contains" prefix followed by their
            // names joined by "、", each with its matched part highlighted.
            if(matchedMember != null) {
                SpannableStringBuilder sb = new SpannableStringBuilder(context.getResources().getString(R.string.rce_search_contains));
                for(SearchStaffInfo member : matchedMember) {
                    // An alias is preferred over the name. An alias is listed only when it matched
                    // or its start is -2, while a name is always listed, highlighted if it
                    // matched.
                    if(!TextUtils.isEmpty(member.getAlias())) {
                        if(member.getAliasMatchStart() >= 0 && member.getAliasMatchEnd() >= 0) {
                            SpannableStringBuilder spanName = new SpannableStringBuilder(member.getAlias());
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
                            spanName.setSpan(colorSpan, member.getAliasMatchStart(), member.getAliasMatchEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            sb.append(spanName).append("、");
                        } else if (member.getAliasMatchStart() == -2){
                            sb.append(member.getAlias()).append("、");
                        }
                    } else if(!TextUtils.isEmpty(member.getName())) {
                        if(member.getNameMatchStart()>=0 && member.getNameMatchEnd()>=0) {
                            SpannableStringBuilder spanName = new SpannableStringBuilder(member.getName());
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
                            spanName.setSpan(colorSpan, member.getNameMatchStart(), member.getNameMatchEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            sb.append(spanName).append("、");
                        } else{
                            sb.append(member.getName()).append("、");
                        }
                   }
                }
                // The trailing separator is removed only if something was appended after the
                // prefix: members Ann and Bo give the prefix followed by "Ann、Bo".
                if(sb.length() > context.getResources().getString(R.string.rce_search_contains).length()) {
                    sb.delete(sb.length() - 1, sb.length());
                }

                holder.detail.setText(sb);
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                holder.detail.setVisibility(View.GONE);
            }

            SpannableStringBuilder name = new SpannableStringBuilder(item.name);
            // This runs after the member block, so a group-name match hides the member line even
            // when members matched too.
            if(item.groupNameMatchStart>=0 && item.groupNameMatchEnd >= 0) {
                name.setSpan(redSpan, item.groupNameMatchStart, item.groupNameMatchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.detail.setVisibility(View.GONE);  //搜索群昵称的时候，群成员不显示
            }
            holder.title.setText(name);
            holder.groupNumber.setVisibility(View.VISIBLE);

            // The member count is shown through the rce_counts format string.
            holder.groupNumber.setText(context.getString(R.string.rce_counts, item.memberCount));

            // Posted so that the width is read after layout. The title gets the row width minus
            // the count and tag widths and a fixed dimension, e.g. 600 - 80 - 60 - 40 = 420
            // pixels, and then ends with an ellipsis on a single line.
            holder.titleLayout.post(new Runnable() {
                @Override
                public void run() {
                    int width = holder.titleLayout.getWidth();
                    width = width - measureTextWidth(holder.groupNumber) - measureTextWidth(holder.type) - (int)context.getResources().getDimension(R.dimen.rce_dimen_size_20);
                    holder.title.setMaxWidth(width);
                    holder.title.setEllipsize(TextUtils.TruncateAt.END);
                    holder.title.setSingleLine(true);
                }
            });

            // The checkbox is hidden for every group row.
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
