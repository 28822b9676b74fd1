/*
 * Shows a group's members so its mute white list or black list can be viewed or edited. onCreate
 * reads the group id, list type, remove flag and checkbox flag from the intent, builds the
 * matching bottom bar, and fetches the member list once through GroupTask. The load callback
 * splits the members into white-list and black-list collections and gives one of them, or all
 * candidates, to the list adapter. Row taps and the select-all row fill selectedMemberIds, from
 * which the row checkboxes, the remove-mode avatar strip and, in add mode, the static
 * selectedContacts map are derived. The confirm buttons send one mute-status entry per selected id
 * and, on success, return those ids and finish.
 */
package cn.rongcloud.rce.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupMemberMuteInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 群成员禁言主界面，包括群成员全部列表，白名单成员列表，黑名单成员列表，通过传入参数控制
 */
public class GroupMemberMuteSelectActivity extends BaseActivity implements View.OnClickListener {

    // 选择的联系人列表
    protected static LinkedHashMap<String, SelectedContactInfo> selectedContacts;

    /**
     * True means rows show checkboxes and taps pick members; false is browse mode, where a tap
     * opens the member's details instead. Within this file it is set only from the intent in
     * onCreate.
     */
    public boolean showCheckbox;

    /**
     * Group id taken from the intent; it is passed to both member-list loads, to the mute request
     * and to the search screen.
     */
    private String groupId;
    /**
     * summaryLayout is assigned only by initSummaryBar (add mode) and removeLayout only by
     * initRemoveView (remove mode), so each stays null in the other mode and both stay null in
     * browse mode.
     */
    private LinearLayout summaryLayout, removeLayout;
    /**
     * These two views switch between primary and grey colour, and between clickable and not, as
     * the number of picked members moves away from or back to zero.
     */
    private TextView confirmButton, selectedCountView;

    // 添加与删除样式
    private boolean removeMode;
    // 群成员所有信息
    private List<GroupMemberInfo> allMembers;
    // 被选中的用户，作为设置过程中的中间变量
    private ArrayList<String> selectedMemberIds;
    // 可被设置禁言的用户
    private List<GroupMemberInfo> candidateMembers;
    // 群白名单成员
    private List<GroupMemberInfo> whiteListMembers = new ArrayList<>();
    // 群黑名单成员
    private List<GroupMemberInfo> blackListMembers = new ArrayList<>();
    /**
     * Adapter behind the main ListView; its data list is swapped by setData after loading and
     * again by the avatar strip's tap handler.
     */
    private MemberListAdapter memberAdapter;
    /**
     * Adapter for the horizontal strip of picked avatars; it is created only by initRemoveView, so
     * it exists only in remove mode.
     */
    private SelectedAvatarAdapter avatarAdapter;
    /**
     * The select-all row is explicitly hidden in browse mode and in add mode; only in remove mode
     * is it left at its layout visibility.
     */
    private View selectAllLayout;
    /**
     * toggleSelectAll reads this box before flipping it, so its current state decides whether a
     * tap selects every eligible member or clears the selection.
     */
    private CheckBox selectAllCheckBox;

    // 白名单or黑名单
    private int muteType;

    /**
     * Set on the ListView in onCreate; rows for which MemberListAdapter.isEnabled returns false do
     * not deliver clicks here.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Browse mode opens the member's details; picker mode toggles their checkbox.
            final GroupMemberInfo group = (GroupMemberInfo) memberAdapter.getItem(position);
            if (!showCheckbox) {
                Intent intent = new Intent(GroupMemberMuteSelectActivity.this, UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, group.getMemberId());
                // The detail screen is started without expecting a result, so this screen stays
                // underneath and keeps its state.
                startActivity(intent);
            } else {
                // The tapped row view is passed so toggleMemberChecked can find that row's own
                // checkbox inside it.
                toggleMemberChecked(view, group);
            }
        }
    };

    /**
     * Already-listed members cannot be toggled while adding, matching MemberListAdapter.isEnabled;
     * in remove mode every shown row can be toggled.
     */
    private void toggleMemberChecked(final View view, final GroupMemberInfo group) {
        // The row view is the one MemberListAdapter.getView produced for this position, so its
        // checkbox reflects the current selection before the flip below.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.rce_checkbox);

        // muteType is an int matched against each enum's getValue(); if it equals neither value,
        // both guards are skipped and the row toggles.
        if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue() && !removeMode) {
            if (group.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                return;
            }
        } else if (muteType == GroupTask.MemberMuteStatusType.BLACK.getValue() && !removeMode) {
            if (group.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                return;
            }
        }

        // The checkbox is flipped first, and its new state decides whether the id is added or
        // removed.
        checkBox.setChecked(!checkBox.isChecked());
        // After the flip the work splits by mode: remove mode updates the avatar strip, select-all
        // box and remove bar, while add mode updates the count label, colours and the shared map.
        if (checkBox.isChecked()) {
            // Ids are appended in tap order, and that order is kept by the avatar strip and by the
            // list of changes sent in submitMuteChanges.
            selectedMemberIds.add(group.getMemberId());
            if (removeMode) {
                // Passing selectedMemberIds itself makes the strip's item list the very same
                // object, so the strip always draws the current selection after a refresh.
                avatarAdapter.setData(selectedMemberIds);
                // Example: with 3 members on the white list in remove mode, picking the third
                // makes selectedMemberIds.size() equal 3, isAllSelected returns true and
                // select-all is ticked.
                if (isAllSelected()) {
                    selectAllCheckBox.setChecked(true);
                }
                // The remove bar is shown only while at least one member is picked.
                removeLayout.setVisibility(selectedMemberIds.size() < 1 ? View.GONE : View.VISIBLE);
            } else {
                // The count shown is selectedMemberIds.size(), which holds only new picks; members
                // already on the target list are not counted here.
                selectedCountView.setText(getResources().getString(R.string.rce_selected_contacts_count, selectedMemberIds.size()));
                // Colours and clickability switch on only when the count is above zero; once on
                // they stay on while more members are picked.
                if (selectedMemberIds.size() > 0) {
                    selectedCountView.setTextColor(getResources().getColor(R.color.color_primary));
                    confirmButton.setTextColor(getResources().getColor(R.color.color_primary));
                    confirmButton.setClickable(true);
                    // A clickable count label lets onClick open the selected-contacts screen with
                    // request code 30.
                    selectedCountView.setClickable(true);
                }
                // The shared selected-contacts map is refreshed on each change so the count
                // label's target screen matches.
                updateSelectedContacts();
            }

        } else {
            // The argument is a String, so List.remove(Object) is used and the first matching id
            // is removed by value.
            selectedMemberIds.remove(group.getMemberId());
            if (removeMode) {
                avatarAdapter.setData(selectedMemberIds);
                // Select-all is unticked as soon as the selection falls short of the full list
                // shown.
                if (!isAllSelected()) {
                    selectAllCheckBox.setChecked(false);
                }
                removeLayout.setVisibility(selectedMemberIds.size() < 1 ? View.GONE : View.VISIBLE);
            } else {
                selectedCountView.setText(getResources().getString(R.string.rce_selected_contacts_count, selectedMemberIds.size()));
                // Colours and confirm clickability switch back only when the last pick is removed
                // and the count reaches zero.
                if (selectedMemberIds.size() == 0) {
                    selectedCountView.setTextColor(getResources().getColor(R.color.color_gray_text));
                    confirmButton.setTextColor(getResources().getColor(R.color.color_gray_text));
                    confirmButton.setClickable(false);
                }
                updateSelectedContacts();
            }
        }
    }

    /**
     * Returns false for a null or empty list or an empty id.
     */
    private boolean containsMember(final String memberId, final List<GroupMemberInfo> groupMembers) {
        if (groupMembers == null || groupMembers.size() <= 0 || TextUtils.isEmpty(memberId))
            return false;
        // Linear scan by member id; updateSelectedContacts uses it to mark contacts already on the
        // chosen list as not selectable.
        for (GroupMemberInfo groupMemberInfo : groupMembers) {
            if (groupMemberInfo.getMemberId().equals(memberId))
                return true;
        }
        return false;
    }


    /**
     * 返回点中的用户
     */
    public static LinkedHashMap<String, SelectedContactInfo> getSelectedContacts() {
        // The field itself is returned, so callers share the same map this screen fills; it stays
        // null until this activity's onCreate first runs.
        return selectedContacts;
    }

    /**
     * 判断是否全选
     */
    private boolean isAllSelected() {
        // Add mode compares picks plus members already listed against candidateMembers; remove
        // mode compares picks against the shown list. Example: 8 candidates with 2 on the black
        // list, so 6 picks in black add mode give 6 + 2 = 8 and the result is true.
        if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue() && !removeMode) {
            // 设置白名单
            return (selectedMemberIds.size() + whiteListMembers.size()) == candidateMembers.size();

        } else if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue() && removeMode) {
            // 删除白名单成员
            return selectedMemberIds.size() == whiteListMembers.size();

        } else if (muteType == GroupTask.MemberMuteStatusType.BLACK.getValue() && !removeMode) {
            // 设置黑名单
            return (selectedMemberIds.size() + blackListMembers.size()) == candidateMembers.size();

        } else if (muteType == GroupTask.MemberMuteStatusType.BLACK.getValue() && removeMode) {
            // 删除黑名单成员
            return selectedMemberIds.size() == blackListMembers.size();

        } else {
            // Reached when muteType matches neither list type; select-all is then never reported
            // as complete.
            return false;
        }
    }

    /**
     * 点击全选按钮
     */
    private void toggleSelectAll() {
        // A ticked box means this tap clears everything; an unticked box means this tap adds every
        // eligible candidate.
        if (selectAllCheckBox.isChecked()) {
            selectAllCheckBox.setChecked(false);
            // Clearing empties the same list object the avatar strip holds, so the strip is
            // emptied by the setData call below.
            selectedMemberIds.clear();

        } else {
            selectAllCheckBox.setChecked(true);
            // candidateMembers never contains the current user, so select-all never picks them.
            if (candidateMembers != null && candidateMembers.size() > 0) {
                // The mode test is repeated for every member; in remove mode only candidates whose
                // status matches the chosen list are added, in add mode only those not yet on it.
                for (GroupMemberInfo groupMemberInfo : candidateMembers) {
                    if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue() && !removeMode) {
                        // 勾选白名单
                        if (groupMemberInfo.getMemberMuteStatus() != GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                            // The contains check keeps ids unique when select-all runs after some
                            // members were picked by hand.
                            if (!selectedMemberIds.contains(groupMemberInfo.getMemberId())) {
                                selectedMemberIds.add(groupMemberInfo.getMemberId());
                            }
                        }
                    } else if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue() && removeMode) {
                        if (groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                            if (!selectedMemberIds.contains(groupMemberInfo.getMemberId())) {
                                selectedMemberIds.add(groupMemberInfo.getMemberId());
                            }
                        }
                    } else if (muteType == GroupTask.MemberMuteStatusType.BLACK.getValue() && !removeMode) {
                        if (groupMemberInfo.getMemberMuteStatus() != GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                            if (!selectedMemberIds.contains(groupMemberInfo.getMemberId())) {
                                selectedMemberIds.add(groupMemberInfo.getMemberId());
                            }
                        }
                    } else {
                        // This last branch handles black-list remove mode, and also any muteType
                        // that matches neither list type.
                        if (groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                            if (!selectedMemberIds.contains(groupMemberInfo.getMemberId())) {
                                selectedMemberIds.add(groupMemberInfo.getMemberId());
                            }
                        }
                    }
                }
            }
        }
        // updateSelectedContacts is not called here; the summary bar it feeds exists only in add
        // mode.
        memberAdapter.notifyDataSetChanged();
        // avatarAdapter and removeLayout are built only by initRemoveView, which matches remove
        // mode, the only mode in which the select-all row is left visible.
        avatarAdapter.setData(selectedMemberIds);
        // Same rule as in toggleMemberChecked: the remove bar is shown from one pick upward and
        // hidden at zero.
        removeLayout.setVisibility(selectedMemberIds.size() >= 1 ? View.VISIBLE : View.GONE);

    }

    /**
     * load群成员全部列表
     */
    private void loadAllMembers() {
        // The call is asynchronous and the callback runs on the UI thread; until it arrives the
        // list adapter shows its initial empty list and allMembers stays null.
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                // The result arrives as Object and is cast to a member list without a check.
                handleMembers((List<GroupMemberInfo>) result);
            }

            private void handleMembers(List<GroupMemberInfo> groupMembers) {
                // Both lists are cleared before refilling, so a repeated call does not add the
                // same members twice.
                blackListMembers.clear();
                whiteListMembers.clear();

                allMembers = groupMembers;
                // allMembers and candidateMembers are the same list object, so removing the
                // current user below also drops them from allMembers and from the member adapter's
                // data.
                candidateMembers = groupMembers;
                // 从底部向上遍历
                for (int i = groupMembers.size() - 1; i >= 0; --i) {
                    // Walking from the end lets the current user be removed inside the loop
                    // without skipping the following element, which a forward index loop would
                    // shift into the freed slot. A side effect is that the white and black lists
                    // are filled in reverse order of the returned list.
                    GroupMemberInfo groupMemberInfo = groupMembers.get(i);
                    if (groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                        blackListMembers.add(groupMemberInfo);
                    } else if (groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                        whiteListMembers.add(groupMemberInfo);
                    }
                    // Classification into the white or black list happens before this check, so
                    // the current user's own mute status is still recorded in those lists.
                    if (IMTask.IMKitApi.getCurrentUserId().equals(groupMemberInfo.getMemberId())) {
                        // 禁言首页群成员列表中，不包含自己
                        candidateMembers.remove(groupMemberInfo);
                    }
                }

                // Remove mode shows only the chosen list; add mode shows every candidate, with
                // members already listed drawn greyed by getView.
                if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue()) {
                    // 删除白名单成员
                    if (removeMode) {
                        // Every row here is already on the white list, so each one can be unticked
                        // for removal.
                        actionBar.setTitle(R.string.rce_group_delete_white_list_members);
                        memberAdapter.setData(whiteListMembers);
                    } else {
                        // 设置白名单成员
                        String title = String.format(getResources().getString(R.string.rce_group_members), groupMembers.size());
                        // groupMembers is the same list the current user was just removed from, so
                        // the count is taken without them; for example 12 members including the
                        // current user give 11.
                        actionBar.setTitle(title);
                        memberAdapter.setData(candidateMembers);
                    }
                } else {
                    // 删除黑名单成员
                    if (removeMode) {
                        actionBar.setTitle(R.string.rce_group_delete_black_list_members);
                        memberAdapter.setData(blackListMembers);
                    } else {
                        // 设置黑名单成员
                        String title = String.format(getResources().getString(R.string.rce_group_members), groupMembers.size());
                        actionBar.setTitle(title);
                        memberAdapter.setData(candidateMembers);
                    }
                }
            }
        });
    }

    /**
     * load  禁言成员（非全部群成员）列表
     */
    private void loadMuteMembers() {
        // Fetches the same full member list as loadAllMembers but keeps only the white and black
        // lists; allMembers and candidateMembers are not assigned on this path.
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                handleMembers((List<GroupMemberInfo>) result);
            }

            private void handleMembers(List<GroupMemberInfo> groupMembers) {
                blackListMembers.clear();
                whiteListMembers.clear();

                // Forward iteration is enough here because nothing is removed from groupMembers.
                for (GroupMemberInfo groupMemberInfo : groupMembers) {
                    if (groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                        blackListMembers.add(groupMemberInfo);
                    } else if (groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                        whiteListMembers.add(groupMemberInfo);
                    }
                }

                if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue()) {
                    // Browse mode lists only the members on the chosen list; nothing is filtered
                    // out for the current user.
                    String title = getResources().getString(R.string.rce_group_white_list_members);
                    actionBar.setTitle(title);
                    memberAdapter.setData(whiteListMembers);
                } else {
                    // Any muteType other than the white value shows the black list.
                    String title = getResources().getString(R.string.rce_group_black_list_members);
                    actionBar.setTitle(title);
                    memberAdapter.setData(blackListMembers);
                }
            }
        });
    }

    /**
     * Builds the add-mode bottom bar; onCreate calls it only when checkboxes are shown and
     * removeMode is false.
     */
    private void initSummaryBar() {
        summaryLayout = (LinearLayout) findViewById(R.id.layoutSummaryMember);
        confirmButton = (TextView) findViewById(R.id.confirmButton);
        summaryLayout.setVisibility(View.VISIBLE);
        selectedCountView = (TextView) findViewById(R.id.selectedCountTextView);
        // Starts at zero picks with grey confirm text; toggleMemberChecked and refreshSelection
        // update both views afterwards.
        selectedCountView.setText(getResources().getString(R.string.rce_selected_contacts_count, 0));
        confirmButton.setTextColor(getResources().getColor(R.color.color_gray_text));
        // Both views route to this activity's onClick, which tells them apart by view id.
        selectedCountView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * 根据点中的群成员构造联系人对象，这样便可以复用已选联系人的列表程序
     */
    private void updateSelectedContacts() {
        // With nothing picked the shared map is emptied at once and no staff lookup is made.
        if (selectedMemberIds.size() == 0) {
            selectedContacts.clear();

        } else {
            // The union of new picks and members already on the target list is sent, so the
            // selected-contacts screen shows both groups.
            ArrayList<String> selectedStaffIds = new ArrayList<>();
            // The picks are copied so that appending listed members below does not change
            // selectedMemberIds.
            for (String memberId : selectedMemberIds) {
                selectedStaffIds.add(memberId);
            }

            if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue()) {
                for (GroupMemberInfo groupMemberInfo : whiteListMembers) {
                    // The contains check keeps each id once, for instance when a picked id also
                    // appears in the listed members.
                    if (!selectedStaffIds.contains(groupMemberInfo.getMemberId())) {
                        selectedStaffIds.add(groupMemberInfo.getMemberId());
                    }
                }
            } else {
                for (GroupMemberInfo groupMemberInfo : blackListMembers) {
                    if (!selectedStaffIds.contains(groupMemberInfo.getMemberId())) {
                        selectedStaffIds.add(groupMemberInfo.getMemberId());
                    }
                }
            }

            // Staff details are fetched for the combined ids, and the map changes only in the
            // callback, so it briefly lags behind selectedMemberIds after each tap.
            UserTask.getInstance().getStaffInfoList(selectedStaffIds, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object result) {
                    handleStaffInfo((List<StaffInfo>) result);
                }

                private void handleStaffInfo(List<StaffInfo> staffInfos) {
                    // The lookup is asynchronous; results that arrive after the screen starts
                    // finishing are dropped.
                    if (null == selectedContacts || null == staffInfos || isFinishing()) {
                        return;
                    }
                    // Each callback clears and refills the map, so whichever lookup result arrives
                    // last decides its contents.
                    selectedContacts.clear();

                    for (final StaffInfo staffInfo : staffInfos) {
                        SelectedContactInfo selectedContactInfo = new SelectedContactInfo();
                        selectedContactInfo.setUserId(staffInfo.getUserId());
                        selectedContactInfo.setName(staffInfo.getName());
                        selectedContactInfo.setPortrait(staffInfo.getPortraitUrl());
                        selectedContactInfo.setAlias(staffInfo.getDepartPath());
                        selectedContactInfo.setGroupName(staffInfo.getDepartmentName());

                        // 删除模式下或已在名单中的成员，不可点选
                        if (removeMode) {
                            selectedContactInfo.setEnabled(false);

                        } else if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue()) {
                            // Members already on the white list become disabled entries, and
                            // refreshSelection skips disabled entries when it rebuilds
                            // selectedMemberIds, so only new picks come back as selections.
                            if (containsMember(staffInfo.getUserId(), whiteListMembers)) {
                                selectedContactInfo.setEnabled(false);
                            } else {
                                selectedContactInfo.setEnabled(true);
                            }
                        } else {
                            if (containsMember(staffInfo.getUserId(), blackListMembers)) {
                                selectedContactInfo.setEnabled(false);
                            } else {
                                selectedContactInfo.setEnabled(true);
                            }
                        }

                        selectedContactInfo.setTargetId(staffInfo.getMobile());
                        // 用来判断职位是否是部门领导
                        selectedContactInfo.setMuted(staffInfo.isExecutive());

                        // Entries are keyed by user id; the map is rebuilt from each lookup
                        // result.
                        selectedContacts.put(selectedContactInfo.getUserId(), selectedContactInfo);
                    }
                }
            });
        }
    }

    /**
     * 设置请求接口
     */
    private void submitMuteChanges() {

        // One mute-info entry is built per selected id, and the same ids are kept in
        // muteChangesSuccess for the result intent.
        ArrayList<GroupMemberMuteInfo> groupMemberMuteInfos = new ArrayList<>();
        final ArrayList<String> muteChangesSuccess = new ArrayList<>();
        // With nothing selected no request is sent and the screen stays open.
        if (selectedMemberIds != null && selectedMemberIds.size() > 0) {

            for (String memberId : selectedMemberIds) {
                GroupMemberMuteInfo groupMemberMuteInfo = new GroupMemberMuteInfo();
                groupMemberMuteInfo.setMemberId(memberId);

                // Remove mode resets members to NORMAL whatever the list type; add mode sets the
                // chosen list's status, with any muteType other than the white value treated as
                // black.
                if (removeMode) {
                    // 删除白名单or黑名单成员
                    groupMemberMuteInfo.setMemberMuteStatus(GroupTask.GroupMemberMuteStatus.NORMAL);
                } else {
                    if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue()) {
                        groupMemberMuteInfo.setMemberMuteStatus(GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST);
                    } else {
                        groupMemberMuteInfo.setMemberMuteStatus(GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST);
                    }
                }

                groupMemberMuteInfos.add(groupMemberMuteInfo);
                muteChangesSuccess.add(memberId);
            }

            // All changes go out in one request, and a single true or false result covers the
            // whole batch.
            GroupTask.getInstance().setMembersMuteStatus(groupId, groupMemberMuteInfos, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    Intent data = new Intent();
                    // On success the caller receives exactly the ids that were sent.
                    data.putStringArrayListExtra("selectedContacts", muteChangesSuccess);
                    // RESULT_OK together with finish hands the ids back to the screen that started
                    // this one for a result.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }

                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    // The superclass handler runs first, then a short toast tells the user the
                    // request failed.
                    super.onFalseOnUiThread(errorCode);

                    // On failure the screen stays open and the selection is kept, so the user can
                    // retry.
                    Toast.makeText(GroupMemberMuteSelectActivity.this, getResources().getString(R.string.rce_group_mute_request_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds the remove-mode bar: a horizontal RecyclerView for picked avatars is created in code
     * and added to the container, and the confirm-remove button shares onClick with the add-mode
     * confirm button.
     */
    private void initRemoveView() {
        removeLayout = (LinearLayout) findViewById(R.id.layoutRemoveMember);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.tag_recycler_view_container);
        TextView btnConfirm = (TextView) findViewById(R.id.confirmRemove);
        RecyclerView recyclerView = new RecyclerView(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        frameLayout.addView(recyclerView);

        avatarAdapter = new SelectedAvatarAdapter();
        recyclerView.setAdapter(avatarAdapter);
        btnConfirm.setOnClickListener(this);
    }

    /**
     * 刷新点中的联系人，用来同步几个界面的选中效果
     */
    protected void refreshSelection() {
        // This counts every entry, including disabled ones already on the list, so the buttons
        // stay active whenever the map is non-empty.
        int lastSelectedContactCount = selectedContacts.size();

        // selectedMemberIds is rebuilt from the shared map because the selected-contacts screen
        // may have changed it.
        selectedMemberIds.clear();
        memberAdapter.notifyDataSetChanged();
        // Only enabled entries are copied back, so members already on the list stay out of the
        // selection. Example: a map of 2 new picks and 3 listed members gives selectedMemberIds a
        // size of 2 while lastSelectedContactCount is 5.
        for (SelectedContactInfo selectedContactInfo : selectedContacts.values()) {
            if (selectedContactInfo.isEnabled()) {
                selectedMemberIds.add(selectedContactInfo.getUserId());
            }
        }

        selectedCountView.setClickable(lastSelectedContactCount > 0);
        selectedCountView.setTextColor(lastSelectedContactCount > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
        // The label shows the enabled count, while colours and clickability above and below follow
        // the whole map size.
        selectedCountView.setText(getResources().getString(R.string.rce_selected_contacts_count, selectedMemberIds.size()));

        confirmButton.setClickable(lastSelectedContactCount > 0);
        confirmButton.setTextColor(lastSelectedContactCount > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled search, leave this screen unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 2 comes from the search started in onOptionClick. A returned result
                // closes this screen too and passes RESULT_OK on with an empty intent.
                case 1:
                case 2:
                    // A RESULT_OK with a null intent is ignored and the screen stays open.
                    if (data != null) {
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                    }
                    break;
                // Request code 30 comes from the selected-contacts screen opened from the count
                // label.
                case 30:
                    // Only the selection is resynced here; the member lists are not reloaded.
                    refreshSelection();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both confirm buttons submit the same way; removeMode decides inside submitMuteChanges
        // which status is sent.
        if (view.getId() == R.id.confirmButton || view.getId() == R.id.confirmRemove) {
            submitMuteChanges();

        } else if (view.getId() == R.id.selectedCountTextView) {
            // The list screen is opened only when the shared map holds at least one entry.
            if (selectedContacts.size() > 0) {
                // No extras are passed; the picks live in the static map exposed by
                // getSelectedContacts.
                Intent intent = new Intent(this, SelectedMuteContactActivity.class);
                startActivityForResult(intent, 30);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // muteType defaults to 0 and showCheckbox to true when the extras are absent.
        groupId = getIntent().getStringExtra(Const.GROUP_ID);
        // The extras are read before super.onCreate runs, so these fields already hold their
        // values during the base class's setup.
        removeMode = getIntent().getBooleanExtra(Const.REMOVE, false);
        muteType = getIntent().getIntExtra(Const.GROUP_MUTE_TYPE, 0);
        showCheckbox = getIntent().getBooleanExtra(Const.SHOW_CHECKBOX, true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_mute_member);

        // The ListView is a local variable; after setup it is reached only through memberAdapter
        // and the item click listener.
        final ListView listView = (ListView) findViewById(R.id.list_group_mute_member);
        selectAllLayout = findViewById(R.id.membersSelectAll);
        selectAllCheckBox = (CheckBox) findViewById(R.id.selectAllCheckBox);
        // Tapping anywhere on the select-all row toggles the selection, not only the checkbox
        // itself.
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        // The static map is reset on every creation and is read by other screens through
        // getSelectedContacts.
        selectedContacts = new LinkedHashMap<>();

        // 针对不同业务逻辑，预留不同的布局位置
        if (!showCheckbox) {
            // Browse mode builds neither bottom bar, so summaryLayout, removeLayout and
            // avatarAdapter stay null.
            selectAllLayout.setVisibility(View.GONE);
        } else {
            // Adding uses the summary bar and remove mode uses the avatar strip. Each view is
            // initialised only in its own mode, so code touching them is guarded by removeMode.
            if (!removeMode) {
                selectAllLayout.setVisibility(View.GONE);
                initSummaryBar();
            } else {
                initRemoveView();
            }
        }

        // Created before the adapter is attached, since getView reads it for every row it binds.
        selectedMemberIds = new ArrayList<>();

        memberAdapter = new MemberListAdapter();
        listView.setAdapter(memberAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // Picker mode loads every member; browse mode shows only the current white or black list.
        if (showCheckbox) {
            loadAllMembers();

        } else {
            loadMuteMembers();
        }
    }


    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Puts a search icon in the action bar's option slot after the base class has set the bar
        // up.
        super.onCreateActionBar(actionBar);
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_option_search));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Any screen can post this event to close this one.
     */
    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }

    @Override
    public void onOptionClick() {
        // In picker mode the search is started for a result with request code 2, so a completed
        // search also closes this screen.
        if (showCheckbox) {
            // The search type follows muteType, with any value other than the white one treated as
            // the black list.
            Intent intent = new Intent(GroupMemberMuteSelectActivity.this, SearchActivity.class);
            if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue()) {
                intent.putExtra("type", SearchActivity.TYPE_GROUP_MUTE_WHITE_LIST);
            } else {
                intent.putExtra("type", SearchActivity.TYPE_GROUP_MUTE_BLACK_LIST);
            }
            intent.putExtra("groupId", groupId);
            intent.putExtra("selectedMuteGroupMember", selectedMemberIds);
            intent.putExtra(Const.REMOVE, removeMode);
            // The current selection and mode are passed along so the search can show the same
            // picks.
            startActivityForResult(intent, 2);
        } else {
            // Browse mode opens the member search without expecting a result, so this screen stays
            // open afterwards.
            Intent intent = new Intent(GroupMemberMuteSelectActivity.this, SearchActivity.class);
            if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue()) {
                intent.putExtra("type", SearchActivity.TYPE_GROUP_MUTE_WHITE_LIST_MEMBER);
            } else {
                intent.putExtra("type", SearchActivity.TYPE_GROUP_MUTE_BLACK_LIST_MEMBER);
            }
            intent.putExtra("groupId", groupId);
            startActivity(intent);
        }
    }


    /**
     * Its items come from setData by reference, so changes the activity makes to those lists show
     * here after the next refresh.
     */
    private class MemberListAdapter extends BaseAdapter {

        /**
         * Starts as an empty list so getCount works before any load finishes; setData then
         * replaces it with one of the activity's lists.
         */
        private List<GroupMemberInfo> items = new ArrayList<>();

        public void setData(List<GroupMemberInfo> groupMemberInfos) {
            // The reference is stored without copying; in add mode it is the same object as
            // allMembers and candidateMembers.
            items = groupMemberInfos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // In browse mode every row is clickable, so any member's details can be opened.
            if (!showCheckbox) {
                return true;
            }
            GroupMemberInfo itemData = items.get(position);
            // In add mode, rows already on the target list report disabled, and the ListView does
            // not deliver their clicks.
            if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue() && !removeMode) {
                if (itemData.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                    return false;
                }
            } else if (muteType == GroupTask.MemberMuteStatusType.BLACK.getValue() && !removeMode) {
                if (itemData.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                    return false;
                }
            }
            // Remove mode, and any muteType matching neither list type, leave every row enabled.
            return true;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids change whenever the data list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberViewHolder groupViewHolder;
            GroupMemberInfo contactsInfo = items.get(position);
            // Recycled views reuse the holder kept in their tag; a new row is inflated only when
            // none is offered.
            if (convertView == null) {
                groupViewHolder = new MemberViewHolder();
                convertView = LayoutInflater.from(GroupMemberMuteSelectActivity.this).inflate(R.layout.rce_image_list_item, parent, false);
                groupViewHolder.portrait = (AsyncImageView) convertView.findViewById(R.id.rce_portrait);
                groupViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.rce_checkbox);
                // The checkbox must not take focus, or it would swallow the row click that drives
                // toggling.
                groupViewHolder.checkBox.setFocusable(false);
                groupViewHolder.checkBox.setFocusableInTouchMode(false);
                groupViewHolder.defaultCheckBoxBackground = groupViewHolder.checkBox.getBackground();
                groupViewHolder.title = (TextView) convertView.findViewById(R.id.rce_title);
                groupViewHolder.detail = (TextView) convertView.findViewById(R.id.rce_detail);
                groupViewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.rce_delete);
                // detail and deleteIcon are hidden once when a row is created, and this adapter
                // never shows them.
                groupViewHolder.detail.setVisibility(View.GONE);
                groupViewHolder.deleteIcon.setVisibility(View.GONE);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (MemberViewHolder) convertView.getTag();
            }
            if (showCheckbox) {
                groupViewHolder.checkBox.setVisibility(View.VISIBLE);
                // The checked state is derived from selectedMemberIds on every bind because rows
                // are recycled.
                groupViewHolder.checkBox.setChecked(selectedMemberIds.contains(contactsInfo.getMemberId()));
                // 添加白名单列表
                if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue() && !removeMode) {
                    // Listed members get a grey full-checkbox background; other members get back
                    // the background saved at inflation, which a recycled row may have lost to a
                    // previous grey binding.
                    if (contactsInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                        groupViewHolder.checkBox.setBackgroundResource(R.drawable.rce_ic_checkbox_full_gray);
                    } else {
                        groupViewHolder.checkBox.setBackgroundDrawable(groupViewHolder.defaultCheckBoxBackground);
                        groupViewHolder.checkBox.setEnabled(true);
                    }
                } else if (muteType == GroupTask.MemberMuteStatusType.BLACK.getValue() && !removeMode) {
                    if (contactsInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                        groupViewHolder.checkBox.setBackgroundResource(R.drawable.rce_ic_checkbox_full_gray);
                    } else {
                        groupViewHolder.checkBox.setBackgroundDrawable(groupViewHolder.defaultCheckBoxBackground);
                        groupViewHolder.checkBox.setEnabled(true);
                    }
                }
            } else {
                groupViewHolder.checkBox.setVisibility(View.GONE);
            }
            // The title falls back from alias to nickname to name, and finally to the raw member
            // id.
            if (!TextUtils.isEmpty(contactsInfo.getAlias()))
                groupViewHolder.title.setText(contactsInfo.getAlias());
            else if (!TextUtils.isEmpty(contactsInfo.getNickName()))
                groupViewHolder.title.setText(contactsInfo.getNickName());
            else if (!TextUtils.isEmpty(contactsInfo.getName()))
                groupViewHolder.title.setText(contactsInfo.getName());
            else groupViewHolder.title.setText(contactsInfo.getMemberId());
            String portrait = contactsInfo.getPortraitUrl();
            if (TextUtils.isEmpty(portrait))
                portrait = DefaultPortraitGenerate.generateDefaultAvatar(contactsInfo.getName(), contactsInfo.getMemberId());
            if (!portrait.startsWith("file://") && !portrait.startsWith("http")) {
                RLog.e("GroupMemberDetailActivity", "illegal portrait uri :" + portrait);
                portrait = DefaultPortraitGenerate.generateDefaultAvatar(contactsInfo.getName(), contactsInfo.getMemberId());
            }
            // The corner radius is read from dimensions on every bind, for new and recycled rows
            // alike.
            groupViewHolder.portrait.setCornerRadius((int) getResources().getDimension(R.dimen.rce_dimen_size_4));
            groupViewHolder.portrait.setAvatar(portrait, R.drawable.rce_default_portrait);
            return convertView;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById; defaultCheckBoxBackground
         * keeps the checkbox's original background for restoring after a grey one.
         */
        class MemberViewHolder {
            AsyncImageView portrait;
            CheckBox checkBox;
            TextView title;
            TextView detail;
            ImageView deleteIcon;
            Drawable defaultCheckBoxBackground;
        }
    }


    /**
     * This adapter shows the members picked in remove mode; tapping an avatar deselects that
     * member.
     */
    private class SelectedAvatarAdapter extends RecyclerView.Adapter<SelectedAvatarAdapter.AvatarViewHolder> {

        /**
         * setData replaces this with selectedMemberIds itself, so the strip and the selection
         * share one list.
         */
        private List<String> items = new ArrayList<>();

        public SelectedAvatarAdapter() {
        }

        @Override
        public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means layout parameters from the item XML are not
            // applied against the RecyclerView.
            View view = View.inflate(parent.getContext(), R.layout.rce_group_member_portrait_list_item, null);
            return new AvatarViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AvatarViewHolder holder, int position) {
            bindAvatar(holder, position);
        }

        public void bindAvatar(final AvatarViewHolder holder, int position) {
            // The member info for this id is found by a linear scan of allMembers, which only
            // loadAllMembers assigns; if no member matches, the holder keeps whatever it showed
            // before.
            String memberId = items.get(position);
            GroupMemberInfo groupMemberInfo = null;
            // An avatar is bound, and made tappable, only when its id is found among the loaded
            // members.
            if (allMembers != null) {
                for (GroupMemberInfo memberInfo : allMembers) {
                    if (memberId.equals(memberInfo.getMemberId())) {
                        groupMemberInfo = memberInfo;
                        break;
                    }
                }
                if (groupMemberInfo != null) {
                    String portrait = groupMemberInfo.getPortraitUrl();
                    if (TextUtils.isEmpty(portrait))
                        portrait = DefaultPortraitGenerate.generateDefaultAvatar(groupMemberInfo.getName(), groupMemberInfo.getMemberId());
                    if (!portrait.startsWith("file://") && !portrait.startsWith("http")) {
                        RLog.e("GroupMemberDetailActivity", "illegal portrait uri :" + portrait);
                        portrait = DefaultPortraitGenerate.generateDefaultAvatar(groupMemberInfo.getName(), groupMemberInfo.getMemberId());
                    }
                    holder.avatar.setAvatar(portrait, R.drawable.rce_default_portrait);
                    // The listener is set on every bind, and getAdapterPosition is read at tap
                    // time, so it matches the avatar's current place after earlier removals.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The avatar strip's items are the same list as selectedMemberIds, so
                            // removing by adapter position drops the tapped id from both at once.
                            // List.remove(int) removes by index here, not by value.
                            selectedMemberIds.remove(holder.getAdapterPosition());
                            SelectedAvatarAdapter.this.notifyDataSetChanged();
                            if (removeMode) {
                                if (muteType == GroupTask.MemberMuteStatusType.WHITE.getValue()) {
                                    // setData is called again with the same list only to refresh
                                    // the row checkboxes, which read selectedMemberIds when bound.
                                    memberAdapter.setData(whiteListMembers);
                                } else {
                                    memberAdapter.setData(blackListMembers);
                                }
                            } else {
                                memberAdapter.setData(candidateMembers);
                            }
                            // The remove bar hides once the last avatar has been tapped away.
                            removeLayout.setVisibility(selectedMemberIds.size() >= 1 ? View.VISIBLE : View.GONE);
                            // At least one member was just removed, so the selection can no longer
                            // be complete.
                            selectAllCheckBox.setChecked(false);
                        }
                    });
                }
            }
        }

        /**
         * Keeps the passed list by reference and redraws the whole strip.
         */
        public void setData(List<String> data) {
            items = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds only the avatar image view; the whole itemView receives the tap.
         */
        class AvatarViewHolder extends RecyclerView.ViewHolder {
            AsyncImageView avatar;

            public AvatarViewHolder(View itemView) {
                super(itemView);
                avatar = (AsyncImageView) itemView.findViewById(R.id.img_user_portrait);
            }
        }


    }

}
