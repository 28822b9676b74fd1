/*
 * Shows a group's member list in one of two modes, chosen by an intent flag. Browse mode puts the
 * manager first with an admin tag, and a click opens that member's detail page. Remove mode hides
 * the current user and lets members be checked for removal. onCreate fetches the member list and,
 * in browse mode only, the group info in a separate request, and whichever callback lands second
 * makes the list ordered and tagged by manager. In remove mode the checked ids live in
 * selectedMemberIds, a list shared with SelectedMemberAdapter's portrait strip; it is filled by
 * row clicks and by the search screen's result, and the delete button sends it to the server.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Intent;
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
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberDetailActivity extends BaseActivity {

    /**
     * Set from the intent extra in onCreate and not changed afterwards; it decides checkbox
     * visibility, manager ordering, the title and what a row click does.
     */
    private boolean removeMode;
    private MemberAdapter memberAdapter;
    /**
     * Last member list received from the server. The same list object is handed to the adapter, so
     * reordering in setMembers and dropping the current user also change this field.
     */
    private List<GroupMemberInfo> members;
    /**
     * Created only in remove mode. After setSelectedIds, SelectedMemberAdapter holds this same
     * list, so every add or remove here is what the portrait strip draws.
     */
    private ArrayList<String> selectedMemberIds;
    private String groupId;
    /**
     * Strip of selected portraits plus the delete button, shown only while at least one id is
     * selected.
     */
    private LinearLayout selectedContainer;
    private SelectedMemberAdapter selectedAdapter;
    /**
     * Null until getGroupInfo answers; that request is only made in browse mode, so in remove mode
     * this stays null and no admin tag or reordering happens.
     */
    private GroupInfo groupInfo;


    /**
     * Binds member rows for the ListView, reading removeMode, groupInfo and selectedMemberIds from
     * the activity on every bind.
     */
    private class MemberAdapter extends BaseAdapter {

        private List<GroupMemberInfo> members = new ArrayList<>();

        /**
         * Moves the manager to index 0 in place before storing the list. For example, with [a, b,
         * M, c] and M at index 2, add(0, M) gives [M, a, b, M, c] and remove(3) drops the old
         * copy, leaving [M, a, b, c]. In remove mode, or while groupInfo is unknown, server order
         * is kept.
         */
        public void setMembers(List<GroupMemberInfo> members) {
            if (!removeMode && groupInfo != null) {
                String managerId = groupInfo.getManagerId();
                for (int i = 0; i < members.size(); i++) {
                    if (managerId.equals(members.get(i).getMemberId())) {
                        members.add(0, members.get(i));
                        members.remove(i + 1);
                    }
                }
            }
            // The caller's list is stored without copying, so the activity's members field and
            // this adapter point to one list.
            this.members = members;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupMemberInfo member = members.get(position);
            MemberViewHolder holder;
            // Rows are inflated once and then recycled, so every per-member value below is set
            // again on each bind, or else a reused row would keep another member's state.
            if (convertView == null) {
                holder = new MemberViewHolder();
                convertView = LayoutInflater.from(GroupMemberDetailActivity.this).
                        inflate(R.layout.rce_image_list_item, parent, false);
                holder.portrait = (AsyncImageView) convertView.findViewById(R.id.rce_portrait);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.rce_checkbox);
                // removeMode never changes during the activity, so hiding the checkbox only when a
                // row is inflated covers every later reuse.
                if (!removeMode) {
                    holder.checkBox.setVisibility(View.GONE);
                }
                // A focusable child inside a ListView row stops the list from delivering item
                // clicks, so the checkbox is made non-focusable and is toggled from onItemClick
                // instead.
                holder.checkBox.setFocusable(false);
                holder.checkBox.setFocusableInTouchMode(false);
                holder.title = (TextView) convertView.findViewById(R.id.rce_title);
                holder.detail = (TextView) convertView.findViewById(R.id.rce_detail);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.rce_delete);
                holder.adminTag = (TextView) convertView.findViewById(R.id.rce_group_list_admin_tag);
                holder.detail.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (MemberViewHolder) convertView.getTag();
            }
            // The checked state comes from selectedMemberIds rather than from the view, because a
            // recycled row may still show another member's check.
            if (removeMode) {
                holder.checkBox.setChecked(selectedMemberIds.contains(member.getMemberId()));
            }
            // Display name priority is the alias, then the nickname, then the plain name.
            if (!TextUtils.isEmpty(member.getAlias())) {
                holder.title.setText(member.getAlias());
            } else if (!TextUtils.isEmpty(member.getNickName())) {
                holder.title.setText(member.getNickName());
            } else {
                holder.title.setText(member.getName());
            }

            String portraitUrl = member.getPortraitUrl();
            if (TextUtils.isEmpty(portraitUrl)) {
                portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(member.getName(), member.getMemberId());
            }
            if (portraitUrl.startsWith("file://") || portraitUrl.startsWith("http")) {
                holder.portrait.setCornerRadius((int) getResources().getDimension(R.dimen.rce_dimen_size_4));
                holder.portrait.setAvatar(portraitUrl, R.drawable.rce_default_portrait);
            } else {
                RLog.e("GroupMemberDetailActivity", "illegal portrait uri :" + portraitUrl);
                portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(member.getName(), member.getMemberId());
                holder.portrait.setCornerRadius((int) getResources().getDimension(R.dimen.rce_dimen_size_4));
                holder.portrait.setAvatar(portraitUrl, R.drawable.rce_default_portrait);
            }
            // The admin tag shows only in browse mode, once groupInfo is known, on the manager's
            // row; every other case hides it explicitly so recycled rows are reset.
            if (!removeMode && groupInfo != null) {
                if (groupInfo.getManagerId().equals(member.getMemberId())) {
                    holder.adminTag.setVisibility(View.VISIBLE);
                } else {
                    holder.adminTag.setVisibility(View.GONE);
                }
            } else {
                holder.adminTag.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs only when the row is first inflated.
         */
        class MemberViewHolder {

            AsyncImageView portrait;
            CheckBox checkBox;
            TextView title;
            TextView detail;
            ImageView deleteIcon;
            TextView adminTag;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so removeMode and groupId already hold their
        // values while the base class sets up.
        groupId = getIntent().getStringExtra(Const.TARGET_ID);
        removeMode = getIntent().getBooleanExtra(Const.REMOVE, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_member);
        ListView list = (ListView) findViewById(R.id.list_group_member);
        // Selection state and the portrait strip exist only in remove mode; in browse mode
        // selectedMemberIds, selectedAdapter and selectedContainer stay null.
        if (removeMode) {
            selectedMemberIds = new ArrayList<>();
            initViews();
        }
        memberAdapter = new MemberAdapter();
        list.setAdapter(memberAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                GroupMemberInfo member = (GroupMemberInfo) memberAdapter.getItem(position);
                if (removeMode) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.rce_checkbox);
                    // Toggles the visible checkbox first, then mirrors its new state into
                    // selectedMemberIds; passing that list to the strip adapter redraws the
                    // portraits.
                    checkBox.setChecked(!checkBox.isChecked());
                    if (checkBox.isChecked()) {
                        selectedMemberIds.add(member.getMemberId());
                        selectedAdapter.setSelectedIds(selectedMemberIds);
                    } else {
                        selectedMemberIds.remove(member.getMemberId());
                        selectedAdapter.setSelectedIds(selectedMemberIds);
                    }
                    selectedContainer.setVisibility(
                            selectedMemberIds.size() < 1 ? View.GONE : View.VISIBLE);
                } else {
                    // Browse mode starts two things at once: a staff lookup, which for non-robot
                    // users leads to a group nickname refresh, and the user detail screen, which
                    // opens without waiting for either.
                    UserTask.getInstance().getStaffInfo(member.getMemberId(), new SimpleResultCallback() {
                        @Override
                        public void onSuccessOnUiThread(Object result) {
                            StaffInfo staffInfo = (StaffInfo) result;
                            if (staffInfo.getUserType() != UserType.ROBOT) {
                                updateMemberNickName(staffInfo, position);
                            }
                        }
                    });

                    Intent intent = new Intent(GroupMemberDetailActivity.this, UserDetailActivity.class);
                    intent.putExtra(Const.USER_ID, member.getMemberId());
                    startActivity(intent);
                }
            }
        });
        // Group info and members load independently. If the members arrive first they are shown in
        // server order and then set again here once the manager id is known; if the group info
        // arrives first, members is still null and the member callback below does the sorting.
        if (!removeMode) {
            GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object result) {
                    GroupMemberDetailActivity.this.groupInfo = (GroupInfo) result;
                    if (members != null) {
                        memberAdapter.setMembers(members);
                    }
                }
            });
        }
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccessOnUiThread(Object data) {
                List<GroupMemberInfo> result = (List<GroupMemberInfo>) data;
                members = result;
                if (removeMode) {
                    /**
                     * 删除成员页面不显示自己
                     */
                    GroupMemberInfo me = null;
                    for (GroupMemberInfo member : result) {
                        if (IMTask.IMKitApi.getCurrentUserId().equals(member.getMemberId())) {
                            me = member;
                            break;
                        }
                    }
                    // Removing from result also removes from the members field, since both refer
                    // to one list.
                    result.remove(me);
                    actionBar.setTitle(R.string.rce_remove_group_member);
                } else {
                    // The title counts the whole list, because only remove mode drops the current
                    // user; 12 members fill the format string with 12.
                    String format = String.format(getResources().getString(R.string.rce_group_members), result.size());
                    actionBar.setTitle(format);
                }
                memberAdapter.setMembers(result);
            }
        });

        // Registered after the views and adapters exist so the event handlers can use them; it is
        // undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The option button opens a search screen; see onOptionClick.
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_nav_option_search));
    }

    @Override
    public void onOptionClick() {
        // Remove mode waits for a result under request code 1 and passes the current selection
        // along; browse mode only opens the search.
        if (removeMode) {
            Intent intent = new Intent(GroupMemberDetailActivity.this, SearchActivity.class);
            intent.putExtra("type", SearchActivity.TYPE_GROUP_MEMBER_DELETE);
            intent.putExtra("groupId", groupId);
            intent.putExtra("selectedDeleteGroupMember", selectedMemberIds);
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(GroupMemberDetailActivity.this, SearchActivity.class);
            intent.putExtra("type", SearchActivity.TYPE_GROUP_MEMBER_SEARCH);
            intent.putExtra("groupId", groupId);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Closes this screen when the app goes back to the conversation list.
     */
    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }

    /**
     * Reloads the member list only for an update of this group whose old and new manager ids are
     * non-empty and differ, so the manager is re-sorted and re-tagged. groupInfo is replaced only after the list
     * arrives, so setMembers sees the new manager.
     */
    public void onEventMainThread(final Event.GroupInfoUpdateEvent event) {
        if (event != null && groupInfo != null && !TextUtils.isEmpty(groupInfo.getManagerId()) && !TextUtils.isEmpty(event.getGroupInfo().getManagerId())) {
            if (!groupInfo.getManagerId().equals(event.getGroupInfo().getManagerId())) {
                if (!TextUtils.isEmpty(groupId) && groupId.equals(event.getGroupInfo().getId())) {
                    GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void onSuccessOnUiThread(Object data) {
                            List<GroupMemberInfo> result = (List<GroupMemberInfo>) data;
                            groupInfo = event.getGroupInfo();
                            members = result;
                            String format = String.format(getResources().getString(R.string.rce_group_members), result.size());
                            actionBar.setTitle(format);
                            memberAdapter.setMembers(result);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is used only by the remove-mode search launched in onOptionClick.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<String> selectedIds = data.getStringArrayListExtra("selectedContacts");
                if (selectedIds != null) {
                    // removeAll followed by addAll merges the two lists without duplicates. A
                    // selection of [a, b] with a returned [b, c] becomes [a] and then [a, b, c].
                    // Ids that were already selected but are absent from the result stay selected.
                    selectedMemberIds.removeAll(selectedIds);
                    selectedMemberIds.addAll(selectedIds);
                    selectedAdapter.setSelectedIds(selectedMemberIds);
                    // Redraws the member list so its checkboxes reflect the newly added ids.
                    memberAdapter.notifyDataSetChanged();
                    selectedContainer.setVisibility(selectedMemberIds.size() < 1 ? View.GONE : View.VISIBLE);
                } else {
                    // A RESULT_OK with no list, or with no data at all, also ends this activity.
                    finish();
                }
            } else {
                finish();
            }

        }
    }

    /**
     * Builds the remove-mode selection strip: a horizontal RecyclerView added into its container
     * at runtime, plus the delete action.
     */
    private void initViews() {
        selectedContainer = (LinearLayout) findViewById(R.id.tag_relative_layout_container);
        FrameLayout contacts = (FrameLayout) findViewById(R.id.tag_recycler_view_container);
        TextView delete = (TextView) findViewById(R.id.tag_delete_container);
        RecyclerView recyclerView = new RecyclerView(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        contacts.addView(recyclerView);
        selectedAdapter = new SelectedMemberAdapter();
        recyclerView.setAdapter(selectedAdapter);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only after the user confirms in the prompt, and a loading dialog
                // covers the server request.
                PromptDialog.newInstance(GroupMemberDetailActivity.this,
                        "", getString(R.string.rce_remove_selected_member))
                        .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                final LoadingDialog loadingDialog = LoadingDialog.create(GroupMemberDetailActivity.this).show();
                                // On success the caller gets RESULT_OK and this activity closes.
                                // On failure the dialog is dismissed, the error message is
                                // toasted, and the selection is left as it was.
                                GroupTask.getInstance().removeMemberFromGroup(groupId, selectedMemberIds, new BooleanResultCallback() {
                                    @Override
                                    public void onTrueOnUiThread() {
                                        loadingDialog.dismiss();
                                        Toast.makeText(GroupMemberDetailActivity.this, R.string.rce_remove_success, Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent();
                                        GroupMemberDetailActivity.this.setResult(RESULT_OK, intent);
                                        GroupMemberDetailActivity.this.finish();
                                    }

                                    @Override
                                    public void onFalseOnUiThread(RceErrorCode error) {
                                        super.onFalseOnUiThread(error);
                                        loadingDialog.dismiss();
                                        Toast.makeText(GroupMemberDetailActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onNegativeButtonClicked() {
                            }
                        }).show();
            }
        });

    }

    /**
     * When the server answers, the member is looked up in the adapter by user id, not by the
     * clicked position. Only that member's nickname is changed, and the list is redrawn only when the
     * nickname was empty or differs.
     */
    private void updateMemberNickName(final StaffInfo staffInfo, final int position) {
        GroupTask.getInstance().getGroupMemberNickNameFromServer(groupId, staffInfo.getUserId(), new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                GroupSingleMemberInfo groupSingleMemberInfo = (GroupSingleMemberInfo) result;
                if (groupSingleMemberInfo != null) {
                    // getGroupUserInfo combines the staff record with the group-specific member
                    // record. If it returns null, both the cache refresh and the list update are
                    // skipped.
                    final GroupUserInfo userInfo = GroupTask.getInstance().getGroupUserInfo(staffInfo, groupSingleMemberInfo);
                    if (userInfo != null) {
                        //刷新群成员信息缓存
                        IMTask.IMKitApi.refreshGroupUserInfoCache(userInfo);
                        // 只刷新此人的昵称
                        GroupMemberInfo member = null;
                        // A linear scan by id; if the member is no longer in the adapter's list,
                        // the method returns with nothing changed.
                        for (int i = 0; i < memberAdapter.getCount(); i++) {
                            GroupMemberInfo info = (GroupMemberInfo) memberAdapter.getItem(i);
                            if (staffInfo.getUserId().equals(info.getMemberId())) {
                                member = info;
                                break;
                            }
                        }
                        if (member == null) {
                            return;
                        }
                        String oldNickName = member.getNickName();
                        if (!TextUtils.isEmpty(oldNickName)) {
                            if (!oldNickName.equals(groupSingleMemberInfo.getNickName())) {
                                member.setNickName(groupSingleMemberInfo.getNickName());
                                memberAdapter.notifyDataSetChanged();
                            }
                        } else {
                            member.setNickName(groupSingleMemberInfo.getNickName());
                            memberAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }


    /**
     * Holds the portrait view for one selected member in the strip.
     */
    class PortraitHolder extends RecyclerView.ViewHolder {

        AsyncImageView portrait;

        public PortraitHolder(View itemView) {
            super(itemView);
            portrait = (AsyncImageView) itemView.findViewById(R.id.img_user_portrait);
        }
    }

    /**
     * Shows one portrait per selected id, in selection order; each id is resolved to a member by
     * scanning the activity's members field.
     */
    private class SelectedMemberAdapter extends RecyclerView.Adapter {

        private List<String> selectedIds = new ArrayList<>();

        public PortraitHolder createItemHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the item root's layout params from XML are not
            // applied by the inflater.
            View view = View.inflate(parent.getContext(), R.layout.rce_group_member_portrait_list_item, null);
            return new PortraitHolder(view);
        }

        public void bindItem(final PortraitHolder holder, int index) {
            String memberId = selectedIds.get(index);
            GroupMemberInfo memberInfo = null;
            // If members is null or the id is not found, nothing is bound and no click listener is
            // set on this item.
            if (members != null) {
                for (GroupMemberInfo info : members) {
                    if (memberId.equals(info.getMemberId())) {
                        memberInfo = info;
                        break;
                    }
                }
                if (memberInfo != null) {
                    String portraitUrl = memberInfo.getPortraitUrl();
                    if (TextUtils.isEmpty(portraitUrl)) {
                        portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(memberInfo.getName(), memberInfo.getMemberId());
                    }
                    // Uses the same accepted-prefix rule and default-avatar fallback as the list
                    // rows, but without a corner radius.
                    if (portraitUrl.startsWith("file://") || portraitUrl.startsWith("http")) {
                        holder.portrait.setAvatar(portraitUrl, R.drawable.rce_default_portrait);
                    } else {
                        RLog.e("GroupMemberDetailActivity", "illegal portrait uri :" + portraitUrl);
                        portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(memberInfo.getName(), memberInfo.getMemberId());
                        holder.portrait.setAvatar(portraitUrl, R.drawable.rce_default_portrait);
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes by the holder's current adapter position, which indexes
                            // selectedMemberIds directly because setSelectedIds made it this
                            // adapter's list; tapping the second portrait of [a, b, c] leaves [a,
                            // c].
                            selectedMemberIds.remove(holder.getAdapterPosition());
                            notifyDataSetChanged();
                            // Setting the member list again redraws the ListView so the removed
                            // member's checkbox clears; in remove mode setMembers does no
                            // reordering.
                            memberAdapter.setMembers(members);
                            selectedContainer.setVisibility(
                                    selectedMemberIds.size() < 1 ? View.GONE : View.VISIBLE);
                        }
                    });
                }
            }
        }

        /**
         * Keeps the caller's list by reference, so later changes to selectedMemberIds show up on
         * the next redraw.
         */
        public void setSelectedIds(List<String> selectedIds) {
            this.selectedIds = selectedIds;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The item count follows the shared selection list, so it is 0 until the first member
            // is checked.
            return selectedIds.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PortraitHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }
}
