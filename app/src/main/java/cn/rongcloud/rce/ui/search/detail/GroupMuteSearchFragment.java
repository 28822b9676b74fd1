/*
 * Drives the group mute whitelist/blacklist search screen, either picking group members to put on
 * a list or finding listed members to take off it. Arguments read in onArgumentsReady set the
 * mode, remove flag and group id, and onContentReady shapes the views and wires the buttons from
 * them. performSearch routes each query to performMuteSearch or searchGroupMembers, which drop the
 * group manager and load MuteSearchAdapter with code 17 or 20; that code picks how rows bind and
 * react to taps. Picks are kept in a map owned by GroupMemberMuteSelectActivity, and confirming
 * turns them into GroupMemberMuteInfo entries for applyMuteStatus, which returns the ids and
 * finishes the activity.
 */
package cn.rongcloud.rce.ui.search.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupMemberMuteInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.group.GroupMemberMuteSelectActivity;
import cn.rongcloud.rce.ui.group.SelectedContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.ui.group.SelectedMuteContactActivity;
import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.search.SearchItem;
import cn.rongcloud.rce.ui.search.SearchResultAdapter;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.common.RLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GroupMuteSearchFragment extends DetailSearchFragment {
    /**
     * Set from the Const.REMOVE argument; when true the screen removes members from a mute list,
     * and submitMuteList then gives every member the NORMAL status.
     */
    private boolean removeMode;
    /**
     * Taken from the "from" argument; mute behaviour only turns on for FROM_GROUP_MUTE_WHITE_LIST
     * or FROM_GROUP_MUTE_BLACK_LIST, and applyMuteSelection treats any value other than the
     * whitelist one as blacklist.
     */
    private int mode;
    /**
     * Group whose mute lists are searched and updated; passed to applyMuteStatus by both submit
     * paths.
     */
    private String groupId;

    /**
     * Copies the arguments into fields so the view setup, click handlers and submit methods can
     * read them without going back to the bundle.
     */
    @Override
    protected void onArgumentsReady() {
        mode = getArguments().getInt("from");
        removeMode = getArguments().getBoolean(Const.REMOVE);
        groupId = getArguments().getString("groupId");
    }

    @Override
    protected void onContentReady() {
        // Only the two mute flows change the layout; other modes keep the parent's default views.
        if (mode == SearchActivity.FROM_GROUP_MUTE_WHITE_LIST || mode == SearchActivity.FROM_GROUP_MUTE_BLACK_LIST) {
            // Remove mode hides the title and bottom bar and shows a horizontal strip of the
            // already chosen members, whose button removes them.
            if (removeMode) {
                titleView.setVisibility(View.GONE);
                tagDeleteContainer.setText(getResources().getString(R.string.rce_remove));
                bottomBar.setVisibility(View.GONE);
                // The strip is shown only when selectedMuteGroupMembers holds at least one id; a
                // null or empty list hides it.
                if (null != selectedMuteGroupMembers && selectedMuteGroupMembers.size() != 0) {
                    tagContainer.setVisibility(View.VISIBLE);
                } else {
                    tagContainer.setVisibility(View.GONE);
                }
                // A new RecyclerView is built and added to tagRecyclerContainer each time this
                // method runs, with memberAdapter as its only adapter.
                RecyclerView recyclerView = new RecyclerView(getActivity());
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(layoutManager);
                tagRecyclerContainer.addView(recyclerView);
                memberAdapter = new MemberAdapter();
                recyclerView.setAdapter(memberAdapter);
                // Staff details arrive asynchronously, so the strip stays empty until the callback
                // fills memberAdapter on the UI thread.
                UserTask.getInstance().getStaffInfoList(selectedMuteGroupMembers, new SimpleResultCallback<List<StaffInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<StaffInfo> staffInfoList) {
                        memberAdapter.setMembers(staffInfoList);
                    }
                });
            } else {
                // Add mode labels the button OK and keeps the bottom bar, whose count and confirm
                // views drive the selection.
                tagDeleteContainer.setText(getResources().getString(R.string.rce_OK));
                bottomBar.setVisibility(View.VISIBLE);
            }
        }

        // In the mute flows the strip button submits whatever memberAdapter holds at that moment;
        // in other modes the tap does nothing.
        tagDeleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == SearchActivity.FROM_GROUP_MUTE_WHITE_LIST || mode == SearchActivity.FROM_GROUP_MUTE_BLACK_LIST) {
                    submitMuteList();
                }
            }
        });

        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the tap is ignored, so the list screen never opens empty.
                if (getSelectedContacts().size() > 0) {
                    Intent intent;
                    // Both screens are opened with request code SEARCH_DETAIL; the mute flows use the
                    // mute-specific list.
                    if (mode == SearchActivity.FROM_GROUP_MUTE_WHITE_LIST || mode == SearchActivity.FROM_GROUP_MUTE_BLACK_LIST) {
                        intent = new Intent(getActivity(), SelectedMuteContactActivity.class);
                    } else {
                        intent = new Intent(getActivity(), SelectedContactActivity.class);
                    }
                    // The request code SEARCH_DETAIL lets the caller match this result when the list screen
                    // returns.
                    getActivity().startActivityForResult(intent, IntentRequestCode.SEARCH_DETAIL);
                }
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids already in selectedContacts were chosen before this search opened, so they
                // are skipped and only new picks are returned; with selectedContacts {a} and picks
                // {a, b}, only b goes back.
                final ArrayList<String> userListToBack = new ArrayList<>();
                for (String id : getSelectedContacts().keySet()) {
                    if (null != selectedContacts && selectedContacts.contains(id)) {
                        continue;
                    }
                    userListToBack.add(id);
                }
                // Mute flows write the new statuses to the server before finishing; other flows
                // just hand the ids back to the caller.
                if (mode == SearchActivity.FROM_GROUP_MUTE_WHITE_LIST || mode == SearchActivity.FROM_GROUP_MUTE_BLACK_LIST) {
                    applyMuteSelection(userListToBack);
                } else {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("selectedContacts", userListToBack);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    protected void performSearch(final String searchContent) {
        // The remove flag is read from the arguments again here, and the "type" argument, not the
        // "from" mode, picks the search.
        boolean isRemoveMode = getArguments().getBoolean(Const.REMOVE);
        switch (getArguments().getInt("type")) {
            // Picking mode for the whitelist: remove mode searches the current whitelist,
            // otherwise all group members are searched.
            case SearchActivity.TYPE_GROUP_MUTE_WHITE_LIST://选择群成员
                if (isRemoveMode) {
                    performMuteSearch(searchContent, GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST, true);
                } else {
                    searchGroupMembers(searchContent);
                }
                break;
            // Same split for the blacklist: listed members when removing, all group members when
            // adding.
            case SearchActivity.TYPE_GROUP_MUTE_BLACK_LIST: //选择禁言成员
                if (isRemoveMode) {
                    performMuteSearch(searchContent, GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST, true);
                } else {
                    searchGroupMembers(searchContent);
                }
                break;
            // Browsing an existing list uses code 20, so rows show details and open the user
            // profile instead of toggling a checkbox.
            case SearchActivity.TYPE_GROUP_MUTE_WHITE_LIST_MEMBER://白名单
                performMuteSearch(searchContent, GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST, false);
                break;
            case SearchActivity.TYPE_GROUP_MUTE_BLACK_LIST_MEMBER: //黑名单
                performMuteSearch(searchContent, GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST, false);
                break;
        }
    }

    /**
     * The parent uses this adapter for all results, so the row binding and tap handling below
     * apply to every search.
     */
    @Override
    protected SearchResultAdapter createAdapter() {
        return new MuteSearchAdapter(getContext());
    }

    /**
     * In remove mode for the mute flows, reloads staff details for selectedMuteGroupMembers and
     * hides the strip when the callback returns none; the row tap handlers call this after each
     * toggle to refresh the strip.
     */
    @Override
    public void onTextChanged(String key) {
        if (isAdded() && removeMode && (mode == SearchActivity.FROM_GROUP_MUTE_WHITE_LIST || mode == SearchActivity.FROM_GROUP_MUTE_BLACK_LIST)) {//禁言，撤回群禁言黑白名单
            UserTask.getInstance().getStaffInfoList(selectedMuteGroupMembers, new SimpleResultCallback<List<StaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<StaffInfo> staffInfoList) {
                    memberAdapter.setMembers(staffInfoList);
                    if (null == staffInfoList || staffInfoList.size() == 0) {
                        tagContainer.setVisibility(View.GONE);
                    } else {
                        tagContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Uses getTotalCount() as a row style code: 17 and 18 are the picking styles with checkboxes,
     * 20 is the read-only mute list style; these are the codes performMuteSearch and
     * searchGroupMembers pass to setItems.
     */
    private class MuteSearchAdapter extends SearchResultAdapter {

        MuteSearchAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindItem(ViewHolder holder, int position) {
            // Only codes 17 and 20 have a binding here; code 18 rows get no binding from this
            // switch.
            switch (getTotalCount()) {
                case 17://成员
                    bindMemberItem(holder, position);
                    break;
                case 20://禁言，撤回禁言成员搜索
                    bindMuteStaffItem(holder, position);
                    break;
            }
        }

        @Override
        protected View.OnClickListener createItemClickListener(View container, final int position) {
            View.OnClickListener clickListener = null;
            // Code 20 rows open a profile or report to the picker; codes 17 and 18 toggle
            // selection; any other code returns a null listener.
            switch (getTotalCount()) {
                case 20://禁言，撤回禁言成员搜索
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When a contact picker is attached, the row's id, name and portrait
                            // go to it instead of opening the profile screen.
                            if (null != contactPicker) {
                                String id = items.get(position).id;
                                String name = items.get(position).name;
                                String portraitUrl = items.get(position).portraitUrl;
                                contactPicker.onContactSelected(id, name, portraitUrl);
                            } else {
                                Intent intent = new Intent(context, UserDetailActivity.class);
                                intent.putExtra(Const.USER_ID, items.get(position).id);
                                context.startActivity(intent);
                            }
                        }
                    };
                    break;
                case 17://选择禁言成员
                case 18://选择禁言成员
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Picking rows are always built as DetailedStaffItem or its
                            // TaggedStaffItem subclass, so the cast holds for codes 17 and 18.
                            final SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
                            // An entry that is already in the map but disabled is locked, so a tap
                            // on it changes nothing.
                            if (getSelectedContacts().containsKey(item.id) && !getSelectedContacts().get(item.id).isEnabled()) {
                                //如果存在相同的项（且是不可选的）
                                return;
                            }
                            // A second tap on a selected row clears it from both the id set and
                            // the contact map before refreshing the strip and the checkboxes.
                            if (getSelectedIds().contains(item.id)) {
                                // 反选
                                getSelectedIds().remove(item.id);
                                getSelectedContacts().remove(item.id);
                                onTextChanged(item.id);
                                notifyDataSetChanged();
                            } else {
                                // 选中
                                getSelectedIds().add(item.id);
                                // The id is added to the selected set at once, but the map entry
                                // is only filled once the staff lookup returns; the department
                                // path goes into the alias field and the entry is enabled so it
                                // can be unselected later.
                                UserTask.getInstance().getStaffInfo(item.id, new SimpleResultCallback<StaffInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                        SelectedContactInfo selectInfo = new SelectedContactInfo();
                                        selectInfo.setUserId(staffInfo.getUserId());
                                        selectInfo.setName(staffInfo.getName());
                                        selectInfo.setPortrait(staffInfo.getPortraitUrl());
                                        selectInfo.setAlias(staffInfo.getDepartPath());
                                        selectInfo.setEnabled(true);
                                        getSelectedContacts().put(item.id, selectInfo);
                                        onTextChanged(item.id);
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    };
                    break;
            }
            return clickListener;
        }

        /**
         * For codes 17 and 18 the selection lives in a map held by GroupMemberMuteSelectActivity,
         * so picks made here are shared with that screen; other codes use the parent's own map.
         */
        @Override
        public LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
            if (17 == getTotalCount() || 18 == getTotalCount()) {//选择群人员
                return GroupMemberMuteSelectActivity.getSelectedContacts();
            }
            return super.getSelectedContacts();
        }

        /**
         * Builds picking rows: the portrait falls back to a generated avatar, the title shows the
         * alias if present or else the name, and the match is highlighted when both bounds are
         * non-negative.
         */
        private void bindMemberItem(ViewHolder holder, int position) {
            ForegroundColorSpan redSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
            SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
            String portrait = item.portraitUrl;
            if (TextUtils.isEmpty(portrait)) {
                portrait = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(portrait));
            if (!TextUtils.isEmpty(item.alias)) {
                SpannableStringBuilder alias = new SpannableStringBuilder(item.alias);
                if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                    alias.setSpan(redSpan, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.title.setText(alias);
            } else if (!TextUtils.isEmpty(item.name)) {
                if (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                    SpannableStringBuilder name = new SpannableStringBuilder(item.name);
                    name.setSpan(redSpan, item.nameMatchStart, item.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(name);
                } else {
                    holder.title.setText(item.name);
                }
            }
            holder.detail.setVisibility(View.GONE);
            // Only code 17 updates the checkbox image: gray for a locked entry, full for a
            // selected id, empty otherwise; code 18 rows keep the image set earlier.
            if (getTotalCount() == 17) {
                if (getSelectedContacts().containsKey(item.id) && !getSelectedContacts().get(item.id).isEnabled()) {
                    holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
                } else if (getSelectedIds().contains(item.id)) {
                    holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_full);
                } else {
                    holder.checkBox.setImageResource(R.drawable.rce_ic_checkbox_none);
                }
            }
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        /**
         * Builds mute list rows with no checkbox, and adds the department path only when there is
         * a department name and totalCount is 1.
         */
        private void bindMuteStaffItem(final ViewHolder holder, int position) {
            ForegroundColorSpan redSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.rce_search_highlight));
            SearchItem.DetailedStaffItem item = (SearchItem.DetailedStaffItem) items.get(position);
            String portrait = item.portraitUrl;
            if (TextUtils.isEmpty(portrait)) {
                portrait = DefaultPortraitGenerate.generateDefaultAvatar(item.name, item.id);
            }
            holder.portrait.setAvatar(Uri.parse(portrait));
            if (!TextUtils.isEmpty(item.alias)) {
                // In the single-result layout the title can show both alias and name, so the
                // highlight is placed over whichever one matched.
                if (totalCount == 1) { // 单人显示
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(item.alias);
                        builder.setSpan(redSpan, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(builder);
                    } else if (!TextUtils.isEmpty(item.name) && item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                        // The name is shown in brackets after the alias, so its match offsets are
                        // shifted by the prefix length; alias "Li", name "Wei Li", match 0..3
                        // gives prefix "Li(" of length 3, text "Li(Wei Li)" and a highlight on
                        // 3..6, the word "Wei".
                        StringBuilder builder = new StringBuilder(item.alias + "(");
                        int start = builder.length() + item.nameMatchStart;
                        int end = builder.length() + item.nameMatchEnd;
                        builder.append(item.name + ")");
                        SpannableStringBuilder memberName = new SpannableStringBuilder(builder);
                        memberName.setSpan(redSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(memberName);
                    } else if (item.nameMatchStart == -2 || item.aliasMatchStart == -2) { // 单人展示群成员
                        holder.title.setText(item.alias);
                    }
                } else { // 多人显示
                    SpannableStringBuilder alias = new SpannableStringBuilder(item.alias);
                    if (item.aliasMatchStart >= 0 && item.aliasMatchEnd >= 0) {
                        alias.setSpan(redSpan, item.aliasMatchStart, item.aliasMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.title.setText(alias);
                }
            } else if (!TextUtils.isEmpty(item.name)) {
                if (item.nameMatchStart >= 0 && item.nameMatchEnd >= 0) {
                    SpannableStringBuilder name = new SpannableStringBuilder(item.name);
                    name.setSpan(redSpan, item.nameMatchStart, item.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(name);
                } else if (item.nameMatchStart == -2) { // 多人展示群成员
                    holder.title.setText(item.name);
                }

            }

            // The tag holds this row's staff id, so a path that arrives after the holder was
            // rebound to someone else is dropped.
            if (!TextUtils.isEmpty(item.departName) && totalCount == 1) {
                final String staffId = item.id;
                holder.detail.setText("");
                holder.detail.setTag(staffId);
                OrganizationTask.getInstance().getStaffDepartmentPath(item.id, new SimpleResultCallback<List<DepartmentPathInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<DepartmentPathInfo> infoList) {
                        // The check compares references: it passes only while the tag is the same
                        // String object set above.
                        if (holder.detail.getTag() != staffId) {
                            return;
                        }
                        // Joins the department names from the returned list with ">" and then
                        // drops the trailing one; ["HQ", "Sales"] builds "HQ>Sales>" and shows
                        // "HQ>Sales".
                        StringBuilder path = new StringBuilder("");
                        for (DepartmentPathInfo info : infoList) {
                            path.append(info.getDepartmentName()).append(">");
                        }
                        if (path.length() > 1) {
                            path = path.delete(path.length() - 1, path.length());
                        }
                        holder.detail.setText(path.toString());
                    }
                });
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                holder.detail.setVisibility(View.GONE);
            }

            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Searches one mute list of the group; isMuteRemoveOrAdd true loads the rows as picking code
     * 17, false loads them as read-only code 20.
     */
    private void performMuteSearch(final String searchContent, GroupTask.GroupMemberMuteStatus muteStatus, final boolean isMuteRemoveOrAdd) {
        // Marks the members already chosen on the calling screen as selected, so their checkboxes
        // show as full.
        adapter.setSelectedIds(selectedMuteGroupMembers);
        // This local groupId is read from the arguments and hides the field of the same name.
        final String groupId = getArguments().getString("groupId");
        GroupTask.getInstance().searchMuteListStaffFromGroup(searchContent, groupId, muteStatus, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> infoList) {
                final ArrayList<SearchItem.DetailedStaffItem> staffItems = new ArrayList<>();
                for (SearchStaffInfo info : infoList) {
                    staffItems.add(new SearchItem.DetailedStaffItem(info));
                }
                // With no matches the no-result view is shown and the group lookup is skipped.
                if (staffItems.size() == 0) {
                    showNoResult(searchContent);
                } else {
                    GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback<GroupInfo>() {
                        @Override
                        public void onSuccessOnUiThread(GroupInfo groupInfo) {
                            // Takes out the first row whose id is in the group's manager id. The
                            // break is required, because removing from the list during a for-each
                            // and then moving on would throw ConcurrentModificationException.
                            for (SearchItem.DetailedStaffItem item : staffItems) {
                                if (groupInfo.getManagerId().contains(item.id)) {
                                    staffItems.remove(item);
                                    if (isMuteRemoveOrAdd) {
                                        adapter.setItems(staffItems, 17);
                                    } else {
                                        adapter.setItems(staffItems, 20);
                                    }
                                    updateResultTitle(staffItems.size());
                                    break;
                                }
                            }
                            // The list is loaded again after the loop, so it is shown even when no
                            // manager row was found.
                            if (isMuteRemoveOrAdd) {
                                adapter.setItems(staffItems, 17);
                            } else {
                                adapter.setItems(staffItems, 20);
                            }
                            updateResultTitle(staffItems.size());
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns the confirmed ids into whitelist entries when mode is FROM_GROUP_MUTE_WHITE_LIST and
     * blacklist entries otherwise, keeping the ids in the same order for the result.
     */
    private void applyMuteSelection(ArrayList<String> userList) {
        ArrayList<GroupMemberMuteInfo> muteList = new ArrayList<>();
        ArrayList<String> userListToBack = new ArrayList<>();
        final int len = userList.size();
        // With no new ids no request is made and the screen stays open.
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                GroupMemberMuteInfo muteInfo = new GroupMemberMuteInfo();
                muteInfo.setMemberId(userList.get(i));
                if (mode == SearchActivity.FROM_GROUP_MUTE_WHITE_LIST) {
                    muteInfo.setMemberMuteStatus(GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST);
                } else {
                    muteInfo.setMemberMuteStatus(GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST);
                }
                muteList.add(muteInfo);
                userListToBack.add(userList.get(i));
            }
            applyMuteStatus(groupId, muteList, userListToBack);
        }
    }

    /**
     * Searches all members of the group for the add flow, always loading rows with picking code
     * 17.
     */
    private void searchGroupMembers(final String searchContent) {
        adapter.setSelectedIds(selectedMuteGroupMembers);
        final String groupId = getArguments().getString("groupId");
        UserTask.getInstance().searchStaffFromGroup(searchContent, groupId, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> infoList) {
                final ArrayList<SearchItem.DetailedStaffItem> staffItems = new ArrayList<>();
                for (SearchStaffInfo info : infoList) {
                    // Each hit is matched against the member record stored locally, so the group
                    // nickname can be shown as the row's tag.
                    GroupMemberInfo memberInfo = GroupTask.getInstance().getGroupMemberFromDb(groupId, info.getId());
                    if (!TextUtils.isEmpty(memberInfo.getNickName())) {
                        // The highlight is recomputed against the nickname; nickname "Tom" and
                        // query "om" give 1..3, while a miss gives start -1, which the binder
                        // skips because it needs both bounds non-negative.
                        info.setNameMatchStart(memberInfo.getNickName().indexOf(searchContent));
                        info.setNameMatchEnd(memberInfo.getNickName().indexOf(searchContent) + searchContent.length());
                    }
                    staffItems.add(new SearchItem.TaggedStaffItem(memberInfo.getNickName(), info));
                }
                if (staffItems.size() == 0) {
                    showNoResult(searchContent);
                } else {
                    GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback<GroupInfo>() {
                        @Override
                        public void onSuccessOnUiThread(GroupInfo groupInfo) {
                            // Same manager removal as in performMuteSearch; the break again keeps
                            // the for-each from running on after a removal.
                            for (SearchItem.DetailedStaffItem item : staffItems) {
                                if (groupInfo.getManagerId().contains(item.id)) {
                                    staffItems.remove(item);

                                    adapter.setItems(staffItems, 17);
                                    updateResultTitle(staffItems.size());
                                    break;
                                }
                            }
                            adapter.setItems(staffItems, 17);
                            updateResultTitle(staffItems.size());
                        }
                    });
                }
            }
        });
    }

    /**
     * Submits the members shown in the strip: NORMAL status in remove mode, otherwise whitelist or
     * blacklist depending on mode.
     */
    private void submitMuteList() {
        ArrayList<GroupMemberMuteInfo> muteList = new ArrayList<>();
        ArrayList<String> userListToBack = new ArrayList<>();
        // An empty strip sends nothing, so the tap leaves the screen as it is.
        final int len = memberAdapter.getItemCount();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                StaffInfo staffInfo = memberAdapter.getStaff(i);
                GroupMemberMuteInfo muteInfo = new GroupMemberMuteInfo();
                muteInfo.setMemberId(staffInfo.getUserId());
                if (removeMode) {
                    muteInfo.setMemberMuteStatus(GroupTask.GroupMemberMuteStatus.NORMAL);
                } else {
                    if (mode == SearchActivity.FROM_GROUP_MUTE_WHITE_LIST) {
                        muteInfo.setMemberMuteStatus(GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST);
                    } else {
                        muteInfo.setMemberMuteStatus(GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST);
                    }
                }
                muteList.add(muteInfo);
                userListToBack.add(staffInfo.getUserId());
            }

            // One request carries the whole list, and the ids collected next to it go back as the
            // result on success.
            applyMuteStatus(groupId, muteList, userListToBack);
        }
    }

    /**
     * Sends the statuses in one call; the screen finishes only on success, returning the ids under
     * "selectedContacts" with RESULT_OK.
     */
    private void applyMuteStatus(final String groupId, ArrayList<GroupMemberMuteInfo> muteList, final ArrayList<String> userIdList) {
        GroupTask.getInstance().setMembersMuteStatus(groupId, muteList, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("selectedContacts", userIdList);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                // On failure the screen stays open, logs the error and leaves the handling of the
                // error code to the base callback.
                RLog.e("", "Set Mute Status fail");
                super.onFalseOnUiThread(errorCode);
            }
        });
    }
}
