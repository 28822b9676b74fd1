/*
 * A staff picker search. performSearch sends the keyword to UserTask.searchStaff, optionally drops
 * the target user of the current private conversation, and hands the remaining records as
 * DetailedStaffItems to AddContactAdapter2. The adapter draws each row, highlights the match in
 * the alias or name, loads each row's department path, and toggles picks in the map from
 * getSelectedContacts; an add waits for UserTask.getStaffInfo to reply. The bottom bar opens
 * SelectedContactActivity to review the picks, or confirms, returning the newly picked ids to the
 * calling activity and finishing it.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.group.SelectedContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * bottomBar, countView, confirmView, selectedContacts and adapter are not declared here and come
 * from DetailSearchFragment.
 */
public class AddContactSearchFragment2 extends DetailSearchFragment {

    @Override
    protected SearchResultAdapter createAdapter() {
        return new AddContactAdapter2(getContext());
    }

    @Override
    protected void onContentReady() {
        bottomBar.setVisibility(View.VISIBLE);
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing opens while no contact is picked. Because the call goes through
                // getActivity(), the review screen's result reaches the host activity under
                // IntentRequestCode.SEARCH_DETAIL.
                if(getSelectedContacts().size()>0) {
                    Intent i = new Intent(getActivity(), SelectedContactActivity.class);
                    getActivity().startActivityForResult(i, IntentRequestCode.SEARCH_DETAIL);
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> users = new ArrayList<>();
                // Only keys absent from selectedContacts are returned; when selectedContacts is
                // null, every picked id is. Example: picks {u1, u2} with selectedContacts [u2]
                // give [u1].
                for(String userId: getSelectedContacts().keySet()){
                    if(selectedContacts==null || !selectedContacts.contains(userId))
                        users.add(userId);
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("selectedContacts",users);
                getActivity().setResult(Activity.RESULT_OK,intent);
                // setResult runs before finish, so the caller receives RESULT_OK with the
                // "selectedContacts" list, even when it is empty.
                getActivity().finish();
            }
        });
    }

    @Override
    protected void performSearch(final String keyword) {
        // The arguments are read once per search and captured by the callback. Bundle.getBoolean
        // returns false for a missing CONTACT_SELECTABLE, which turns the filter below off.
        final boolean contactSelected = getArguments().getBoolean(Const.CONTACT_SELECTABLE);
        final Conversation.ConversationType conversationType = (Conversation.ConversationType) getArguments()
                .getSerializable(Const.CONVERSATION_TYPE);
        final String targetId = getArguments().getString(Const.TARGET_ID);
        getArguments().getString("departId");
        SimpleResultCallback searchStaffInfoListCallback = new SimpleResultCallback() {
            public void onSearchResult(List<SearchStaffInfo> searchStaffInfos) {
                List<SearchItem> items = new ArrayList<>();
                // An entry is skipped only when selection is on, the type is PRIVATE, and its
                // non-empty id equals TARGET_ID; an entry with an empty or null id is always kept.
                for(SearchStaffInfo info: searchStaffInfos){
                    // In a private conversation, leave out its target user
                    if(contactSelected && Conversation.ConversationType.PRIVATE == conversationType && !TextUtils.isEmpty(info.getId())
                            && info.getId().equals(targetId))
                        continue;
                    items.add(new SearchItem.DetailedStaffItem(info));
                }
                // If the filter removes every entry, the no-result view shows even though
                // searchStaff returned a record.
                if (items.size() == 0) {
                    showNoResult(keyword);
                } else {
                    adapter.setItems(items, 1);
                    // The count given to updateResultTitle is the filtered list size, not the
                    // number of records searchStaff returned.
                    updateResultTitle(items.size());
                }
            }

            // Results arrive untyped; forward them to the typed handler.
            @Override
            public void onSuccessOnUiThread(Object o) {
                onSearchResult((List<SearchStaffInfo>) o);
            }
        };
        UserTask.getInstance().searchStaff(keyword, searchStaffInfoListCallback);
    }

    /**
     * Every item this adapter holds is a DetailedStaffItem, as performSearch builds them; both
     * overrides cast items.get(position) to that type.
     */
    private class AddContactAdapter2 extends SearchResultAdapter {

        AddContactAdapter2(Context context) {
            super(context);
        }

        @Override
        protected View.OnClickListener createItemClickListener(View view, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);

                    boolean granted = IAM.granted(item.id, item.executive);
                    if(!granted)
                        return;
                    if(getSelectedContacts().containsKey(item.id) && !getSelectedContacts().get(item.id).isEnabled()) {
                        return;
                    }
                    if (getSelectedContacts().containsKey(item.id)) {
                        getSelectedContacts().remove(item.id);
                        onTextChanged(item.id);
                        notifyDataSetChanged();
                    }else{
                        // Adding waits for the full staff record. Because the map is keyed by
                        // item.id, repeated taps before the reply arrives overwrite one entry
                        // instead of duplicating it.
                        SimpleResultCallback staffInfoSimpleResultCallback = new SimpleResultCallback() {
                            public void onStaffInfo(StaffInfo staffInfo) {
                                SelectedContactInfo contactInfo = new SelectedContactInfo();
                                contactInfo.setUserId(staffInfo.getUserId());
                                contactInfo.setName(staffInfo.getName());
                                contactInfo.setPortrait(staffInfo.getPortraitUrl());
                                // The department path goes into the alias slot of the stored
                                // entry.
                                contactInfo.setAlias(staffInfo.getDepartPath());
                                getSelectedContacts().put(item.id,contactInfo);
                                onTextChanged(item.id);
                                // Only an add clears the search; a removal keeps the result list
                                // and just redraws it.
                                clearSearch();
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onSuccessOnUiThread(Object o) {
                                onStaffInfo((StaffInfo) o);
                            }
                        };
                        UserTask.getInstance().getStaffInfo(item.id,staffInfoSimpleResultCallback);
                    }
                }
            };
        }

        @Override
        protected void bindItem(ViewHolder holder, int position) {
            int colorHighlight = ContextCompat.getColor(context, R.color.rce_search_highlight);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorHighlight);
            final SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
            String avatarUrl = item.portraitUrl;
            // An empty portrait URL is replaced by an avatar that DefaultPortraitGenerate builds
            // from the name and id.
            if (TextUtils.isEmpty(avatarUrl)) {
                avatarUrl = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(avatarUrl));

            // With an alias and totalCount of 1, the title is the highlighted alias if the alias
            // matched. Failing that, it is alias(name) with the name match highlighted, or the
            // plain alias when either start offset is -2. With any other count, the alias is shown
            // and highlighted only on an alias match.
            if(!TextUtils.isEmpty(item.alias)){
                if(totalCount == 1) {
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        SpannableStringBuilder aliasHighlight = new SpannableStringBuilder(item.alias);
                        aliasHighlight.setSpan(colorSpan, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(aliasHighlight);
                    } else if (!TextUtils.isEmpty(item.name) && item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                        // The name offsets shift right by the length of the alias plus "(".
                        // Example: alias Ann, name Annabel, match 0..3: the prefix "Ann(" has
                        // length 4, so the span 4..7 colours "Ann" inside "Ann(Annabel)".
                        StringBuilder aliasBuilder = new StringBuilder(item.alias + "(");
                        int start = aliasBuilder.length() + item.nameMatchStart;
                        int end = aliasBuilder.length() + item.nameMatchEnd;
                        aliasBuilder.append(item.name + ")");
                        SpannableStringBuilder aliasHighlight = new SpannableStringBuilder(aliasBuilder);
                        aliasHighlight.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(aliasHighlight);
                    }else if(item.nameMatchStart == -2 || item.aliasMatchStart == -2){
                        holder.title.setText(item.alias);
                    }
                }else{
                    SpannableStringBuilder aliasHighlight = new SpannableStringBuilder(item.alias);
                    if(item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0){
                        aliasHighlight.setSpan(colorSpan, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.title.setText(aliasHighlight);
                }
            }else if(!TextUtils.isEmpty(item.name)){
                // setSpan throws when the offsets fall outside the name or end comes before start.
                // The catch prints the stack trace, and the title is not set by this branch.
                try {
                    if(item.nameMatchStart >= 0 && item.nameMatchEnd >= 0){
                        SpannableStringBuilder nameHighlight = new SpannableStringBuilder(item.name);
                        nameHighlight.setSpan(colorSpan, item.nameMatchStart, item.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(nameHighlight);
                    }else if(item.nameMatchStart == -2){
                        holder.title.setText(item.name);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The path loads asynchronously and writes into this holder when it returns, unless
            // the holder has since been bound to another item. On failure the detail line is hidden.
            holder.detail.setTag(item);
            // The tag holds the item object and is compared by reference. A holder rebound to any
            // other item, even one for the same user from a newer search, therefore ignores the
            // late reply. The success path checks inside onDepartmentPath, which
            // onSuccessOnUiThread calls.
            OrganizationTask.getInstance().getStaffDepartmentPath(item.id, new SimpleResultCallback() {
                public void onDepartmentPath(List<DepartmentPathInfo> departmentPathInfos) {
                    if (holder.detail.getTag() != item) {
                        return;
                    }
                    // Department names are joined with ">" and the last ">" is cut off. Example:
                    // [HQ, Mobile] builds "HQ>Mobile>", which becomes "HQ>Mobile". An empty list
                    // leaves "", which hides the detail line.
                    StringBuilder builder = new StringBuilder("");
                    for (DepartmentPathInfo temp : departmentPathInfos) {
                        builder.append(temp.getDepartmentName()).append(">");
                    }
                    if(builder.length() > 1){
                        builder = builder.delete(builder.length()-1, builder.length());
                    }
                    holder.detail.setText(builder.toString());
                    holder.detail.setVisibility(TextUtils.isEmpty(builder.toString())?View.GONE:View.VISIBLE);
                }

                @Override
                public void onFailOnUiThread(RceErrorCode code) {
                    if (holder.detail.getTag() != item) {
                        return;
                    }
                    holder.detail.setVisibility(View.GONE);
                }

                @Override
                public void onSuccessOnUiThread(Object o) {
                    onDepartmentPath((List<DepartmentPathInfo>) o);
                }
            });
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox is grey full for a pick whose isEnabled is false, full for any other
            // pick, and empty otherwise. The disabled icon below overrides all three for rows IAM
            // denies.
            if (getSelectedContacts().containsKey(item.id) && !getSelectedContacts().get(item.id).isEnabled()) {
                holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
            } else if (getSelectedContacts().containsKey(item.id)) {
                holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_full);
            } else {
                holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_none);
            }
            boolean granted = IAM.granted(item.id, item.executive);
            if(!granted) {
                // Half opacity: 127 on the 0–255 image alpha scale, set through setAlpha(int)
                // below API 16 (JELLY_BEAN) and through setImageAlpha from then on. The title and
                // detail use 0.5 on the view alpha scale.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.portrait.setAlpha(127);
                } else {
                    holder.portrait.setImageAlpha(127);
                }
                holder.title.setAlpha(0.5f);
                holder.detail.setAlpha(0.5f);
                holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_disable);
            }
            // The arrow to UserDetailActivity is wired only when getTotalCount() is 6. It reads
            // the row's id from items at click time and sets from_search_select.
            if(getTotalCount() == 6) {
                holder.rightIcon.setVisibility(View.VISIBLE);
                holder.rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, ((SearchItem) items.get(position)).id);
                        intent.putExtra("from_search_select",true);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }
}
