/*
 * Searches staff by a query and lists them with their alias or name highlighted. Tapping a row
 * either hands the contact to contactPicker or opens that user's detail screen. performSearch
 * reads the selection options from the fragment arguments and calls UserTask.searchStaff. Its
 * UI-thread callback builds detailed staff items, leaving out the other party of a private
 * conversation when the list is selectable. Results go to the adapter with the value 1, which
 * bindItem compares against totalCount to choose how alias and name are combined in the title.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class Add_FriendsContactSearchFragment extends DetailSearchFragment{
    @Override
    protected void performSearch(final String query) {

        // Arguments are re-read on every search, so they must be set before the first query.
        final boolean selectable = getArguments().getBoolean(Const.CONTACT_SELECTABLE);
        final Conversation.ConversationType ct = (Conversation.ConversationType) getArguments().getSerializable(Const.CONVERSATION_TYPE);
        final String targetId = getArguments().getString(Const.TARGET_ID);
        final String departId = getArguments().getString("departId");

        SimpleResultCallback<List<SearchStaffInfo>> callback = new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> result) {
                ArrayList<SearchItem> items = new ArrayList<>();
                for (SearchStaffInfo info : result) {
                    // When the list is selectable and opened from a private conversation, the
                    // result whose ID equals targetId is skipped. Other conversation types keep
                    // every result.
                    if (selectable) {
                        if (Conversation.ConversationType.PRIVATE == ct && !TextUtils.isEmpty(info.getId()) && info.getId().equals(targetId))
                            continue;
                    }
                    items.add(new SearchItem.DetailedStaffItem(info));
                }

                if (items.size() == 0) showNoResult(query);
                else {
                    // The fixed value 1 is what bindItem checks through totalCount.
                    adapter.setItems(items, 1);
                    updateResultTitle(items.size());
                }
            }
        };
        UserTask.getInstance().searchStaff(query, callback);
    }

    @Override
    protected SearchResultAdapter createAdapter() {
        // Creating the adapter also hides the result title view.
        titleView.setVisibility(View.GONE);
        return new FriendsContactSearchAdapter(getContext());
    }


    public static class FriendsContactSearchAdapter extends SearchResultAdapter {

        public FriendsContactSearchAdapter(Context context) {
            super(context);
        }

        @Override
        protected View.OnClickListener createItemClickListener(View item, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If a contactPicker is set, the tapped contact's ID, name and portrait go to
                    // it. Otherwise the user detail screen opens.
                    if (contactPicker != null) {
                        String id = items.get(position).id;
                        String name = items.get(position).name;
                        String portrait = items.get(position).portraitUrl;
                        contactPicker.onContactSelected(id, name, portrait);
                    } else {
                        Intent intent = new Intent(context, UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, items.get(position).id);
                        context.startActivity(intent);
                    }
                }
            };
        }


        @Override
        protected void bindItem(ViewHolder holder, int position) {
            ForegroundColorSpan matchColor = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));

            SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);

            // A missing portrait URL is replaced by a default avatar generated from the name and
            // ID.
            String portrait = item.portraitUrl;
            if (TextUtils.isEmpty(portrait)) {
                portrait = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(portrait));

            if (!TextUtils.isEmpty(item.alias)) {
                if (totalCount == 1) {
                    // When the alias itself matched, only the alias is shown, with its matched
                    // range colored.
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        SpannableStringBuilder alias = new SpannableStringBuilder(item.alias);
                        alias.setSpan(matchColor, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(alias);
                    } else if (!TextUtils.isEmpty(item.name) && (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0)) {
                        // When the name matched instead, the title becomes "alias(name)" and the
                        // name's range is shifted by the prefix length. For example, alias "Bo"
                        // and name "Robert" with a match of 0..3 give "Bo(Robert)", prefix "Bo("
                        // of length 3, and a colored span 3..6 covering "Rob".
                        StringBuilder alias = new StringBuilder(item.alias + "(");
                        int nameMatchStart = item.nameMatchStart + alias.length();
                        int nameMatchEnd = item.nameMatchEnd + alias.length();
                        alias.append(item.name + ")");
                        SpannableStringBuilder name = new SpannableStringBuilder(alias);
                        name.setSpan(matchColor, nameMatchStart, nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(name);
                    }else if (item.nameMatchStart == -2||item.aliasMatchStart==-2){
                        holder.title.setText(item.alias);
                    }
                } else {
                    // For other totalCount values, the alias is always the title and is
                    // highlighted only if its range is valid.
                    SpannableStringBuilder alias = new SpannableStringBuilder(item.alias);
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        alias.setSpan(matchColor, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.title.setText(alias);
                }
            } else if (!TextUtils.isEmpty(item.name)) {
                // Without an alias, the name is used: highlighted when its range is valid, or
                // plain when its start is -2.
                if (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                    SpannableStringBuilder name = new SpannableStringBuilder(item.name);
                    name.setSpan(matchColor, item.nameMatchStart, item.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(name);
                }else if (item.nameMatchStart == -2){
                   holder.title.setText(item.name);
                }
            }
            // Detail and checkbox are hidden for every row in this list.
            holder.detail.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
