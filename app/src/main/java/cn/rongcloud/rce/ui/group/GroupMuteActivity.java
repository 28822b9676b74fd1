/*
 * Shows and edits a group's mute settings: an all-members mute switch, then a white list row and a
 * black list row, each holding member avatars followed by an add button and a remove button.
 * onCreate reads the group id from the intent and builds both rows. loadGroupInfo then fetches the
 * group's mute status through GroupTask and sets the switch and which row is active.
 * refreshMembers fetches the member list, sorts members into the two lists by their mute status
 * and inserts avatars. The add, remove and title buttons open GroupMemberMuteSelectActivity, and a
 * successful return rebuilds both rows from fresh server data.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.GroupTask.GroupMemberMuteStatus;
import cn.rongcloud.rce.lib.GroupTask.GroupMuteStatus;
import cn.rongcloud.rce.lib.GroupTask.MemberMuteStatusType;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.ui.widget.ListItemTextView;

import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the two list titles only; the mute switch and the add and
 * remove buttons each have their own listeners.
 */
public class GroupMuteActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = GroupMuteActivity.class.getSimpleName();
    private String groupId;
    /**
     * Last group info fetched by loadGroupInfo, replaced on every reload.
     */
    private GroupInfo groupInfo;

    private ListItemSwitchButton groupAllMuteSwitch;

    private LinearLayout layoutBlackList;
    private LinearLayout whiteListContainer;
    private LinearLayout blackListContainer;

    private ListItemTextView whiteListTitle;
    private ListItemTextView blackListTitle;

    private int avatarSize;
    /**
     * Side margin in pixels, used only to work out avatarSpacing.
     */
    private int sideMargin;
    private int avatarSpacing;
    /**
     * Cap on avatars shown per row, assigned in initWhiteList and initBlackList; while it is still
     * 0, refreshMembers would add no avatars at all.
     */
    private int maxAvatarCount;
    /**
     * Group size from the latest member fetch, used to detect when every member but one sits in a
     * list.
     */
    private int memberCount;

    /**
     * Members of each list from the latest refreshMembers call, which clears and refills them; a
     * newly built row reads them to decide whether its remove button starts visible.
     */
    private List<GroupMemberInfo> whiteListMembers = new ArrayList<>();
    private List<GroupMemberInfo> blackListMembers = new ArrayList<>();

    /**
     * These buttons are created in code rather than the layout, and each run of initWhiteList or
     * initBlackList replaces them with new instances.
     */
    private ImageView whiteAddButton;
    private ImageView whiteRemoveButton;
    private ImageView blackAddButton;
    private ImageView blackRemoveButton;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_mute);
        // Every fetch and every selection screen opened from here uses this id.
        groupId = getIntent().getStringExtra(Const.GROUP_ID);
        initViews();
    }

    private void initViews() {
        // The group info callback uses the title, container and black list views that the init
        // calls below look up. initSizes must come before the two list builders because their
        // button layout params use avatarSize and avatarSpacing.
        loadGroupInfo();
        initSizes();
        initWhiteList();
        initBlackList();

    }

    /**
     * Sends the switch's new state to the server and reshapes the screen only if the call
     * succeeds; on failure it puts the switch back.
     */
    private View.OnClickListener muteSwitchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The switch has already toggled when this runs, so its current checked state is the
            // requested one, which the failure handler later reverses.
            GroupMuteStatus status = groupAllMuteSwitch.isChecked() ? GroupMuteStatus.valueOf(1) : GroupMuteStatus.valueOf(0);
            final GroupMuteStatus targetStatus = status;
            GroupTask.getInstance().setAllMembersMuteStatus(groupId, status, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    // All-mute on: the black list section is hidden, the white list title is
                    // enabled, and the white row is rebuilt with fresh buttons before
                    // refreshMembers(true) inserts avatars ahead of them.
                    if (targetStatus == GroupMuteStatus.MUTE_ON) {
                        layoutBlackList.setVisibility(View.GONE);
                        whiteListTitle.setTitleColor(getResources().getColor(R.color.color_normal_text));
                        whiteListTitle.setArrowVisibility(View.VISIBLE);
                        whiteListTitle.setClickable(true);
                        whiteListContainer.removeAllViews();
                        initWhiteList();
                        refreshMembers(true);
                        whiteAddButton.setImageResource(R.drawable.rce_ic_add_group_member);
                        whiteAddButton.setClickable(true);
                    } else {
                        layoutBlackList.setVisibility(View.VISIBLE);
                        blackListContainer.removeAllViews();
                        initBlackList();
                        whiteListTitle.setTitleColor(getResources().getColor(R.color.color_divider_line));
                        whiteListTitle.setArrowVisibility(View.GONE);
                        whiteListTitle.setClickable(false);
                        whiteListContainer.removeAllViews();
                        whiteListContainer.addView(whiteAddButton);  // the add button comes first
                        whiteAddButton.setImageResource(R.drawable.rce_group_mute_white_list_disable);
                        whiteAddButton.setVisibility(View.VISIBLE);
                        whiteAddButton.setClickable(false);
                        refreshMembers(false);
                    }
                }

                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    super.onFalseOnUiThread(errorCode);

                    // The server rejected the change, so the switch goes back to the state it had
                    // before the tap.
                    if (groupAllMuteSwitch.isChecked())
                        groupAllMuteSwitch.setCheckedImmediately(false);
                    else
                        groupAllMuteSwitch.setCheckedImmediately(true);
                    Toast.makeText(GroupMuteActivity.this, getResources().getString(R.string.rce_group_mute_network_timout), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Fetches the group's members and refills both lists from their mute status. showAvatars gates
     * only the white list avatars and the white add button check; black list avatars are always
     * added. Only the lists are cleared here, not the rows.
     */
    private void refreshMembers(final boolean showAvatars) {
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                memberCount = result.size();
                whiteListMembers.clear();
                blackListMembers.clear();
                int whiteAvatarCount = 0;
                int blackAvatarCount = 0;
                String url = null;
                int avatarPosition = 0;
                // Members with NORMAL status are skipped; only white- and black-listed members get
                // an avatar URL and a place in a list.
                for (GroupMemberInfo memberInfo : result) {
                    if (memberInfo.getMemberMuteStatus() != GroupMemberMuteStatus.NORMAL) {
                        url = memberInfo.getPortraitUrl();
                        // A member with no portrait URL gets a generated default avatar built from
                        // the name and member id.
                        if (TextUtils.isEmpty(url))
                            url = DefaultPortraitGenerate.generateDefaultAvatar(memberInfo.getName(), memberInfo.getMemberId());

                        if (memberInfo.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_WHITELIST) {
                            whiteListMembers.add(memberInfo);
                            // Only the first maxAvatarCount white-listed members in result order
                            // get an avatar, but all of them go into whiteListMembers; with 8
                            // listed and a cap of 5, avatars fill indices 0 to 4.
                            if (showAvatars && whiteAvatarCount < maxAvatarCount) { //display max of 5 avatars
                                AsyncImageView avatarView = new AsyncImageView(GroupMuteActivity.this);
                                avatarView.setCornerRadius((int) getResources().getDimension(R.dimen.rce_dimen_size_4));
                                LinearLayout.LayoutParams avatarLayoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                                // A right margin of avatarSpacing spreads the row over the seven
                                // slots computed in initSizes.
                                avatarLayoutParams.setMargins(0, 0, avatarSpacing, 0);
                                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                avatarView.setLayoutParams(avatarLayoutParams);
                                avatarView.setAvatar(url,R.drawable.rc_default_portrait);
                                // Inserting at a growing index keeps avatars in result order and
                                // ahead of the add and remove buttons already in the row.
                                whiteListContainer.addView(avatarView, avatarPosition);
                                avatarPosition++;
                                whiteAvatarCount++;
                            }
                        } else if (memberInfo.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_BLACKLIST) {
                            blackListMembers.add(memberInfo);
                            if (blackAvatarCount < maxAvatarCount) {
                                AsyncImageView avatarView = new AsyncImageView(GroupMuteActivity.this);
                                avatarView.setCornerRadius((int) getResources().getDimension(R.dimen.rce_dimen_size_4));
                                LinearLayout.LayoutParams avatarLayoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                                avatarLayoutParams.setMargins(0, 0, avatarSpacing, 0);
                                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                avatarView.setLayoutParams(avatarLayoutParams);
                                avatarView.setAvatar(url,R.drawable.rc_default_portrait);
                                // The black list count doubles as the insert index, so these
                                // avatars also land before the buttons.
                                blackListContainer.addView(avatarView, blackAvatarCount);
                                blackAvatarCount++;
                            }
                        }
                    }
                }

                // A non-empty list shows the remove button and the active arrow, and makes the
                // title tappable. An empty list hides the remove button, shows the disabled arrow
                // and blocks taps on the title.
                if (whiteListMembers.size() > 0) {
                    whiteRemoveButton.setVisibility(View.VISIBLE);
                    whiteListTitle.getArrowImageView().setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_right_arrow));
                    whiteListTitle.setClickable(true);
                } else {
                    whiteRemoveButton.setVisibility(View.GONE);
                    whiteListTitle.getArrowImageView().setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_right_arrow_disable));
                    whiteListTitle.setClickable(false);
                }

                // With every member but one in the white list, the add button is hidden, so with
                // 10 members a white list of 9 hides it. Nothing in this method shows it again;
                // only a fresh button from initWhiteList does.
                if (whiteListMembers.size() == (memberCount - 1) && showAvatars)
                    whiteAddButton.setVisibility(View.GONE);

                if (blackListMembers.size() > 0) {
                    blackRemoveButton.setVisibility(View.VISIBLE);
                    blackListTitle.getArrowImageView().setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_right_arrow));
                    blackListTitle.setClickable(true);
                } else {
                    blackRemoveButton.setVisibility(View.GONE);
                    blackListTitle.getArrowImageView().setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_right_arrow_disable));
                    blackListTitle.setClickable(false);
                }

                // Same check for the black list, without the showAvatars condition.
                if (blackListMembers.size() == (memberCount - 1))
                    blackAddButton.setVisibility(View.GONE);

            }
        });
    }

    /**
     * avatarSpacing splits the width inside the side margins into seven equal slots and subtracts
     * the avatar width, room for five avatars plus the two buttons. With a 1080 px screen, 42 px
     * margins and 108 px avatars: (1080 - 84) / 7 = 142 by integer division, minus 108 gives 34
     * px. The result goes negative when a slot is narrower than an avatar.
     */
    private void initSizes() {
        avatarSize = (int) getResources().getDimension(R.dimen.rce_dimen_size_36);
        sideMargin = (int) getResources().getDimension(R.dimen.rce_dimen_size_14);
        avatarSpacing = ((RongUtils.getScreenWidth() - (sideMargin * 2)) / 7) - avatarSize;
    }

    /**
     * Looks up the white list views and appends a new add button and remove button to the
     * container, in that order. It does not clear the container, so the callers that rebuild the
     * row call removeAllViews first.
     */
    private void initWhiteList() {
        whiteListTitle = (ListItemTextView) findViewById(R.id.whiteListTitle);
        whiteListContainer = (LinearLayout) findViewById(R.id.whiteListContainer);
        whiteListTitle.setOnClickListener(this);
        whiteAddButton = new ImageView(this);
        // REMOVE false marks add mode, and the WHITE type value selects the list.
        whiteAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                        Intent intent = new Intent(GroupMuteActivity.this, GroupMemberMuteSelectActivity.class);
                        intent.putExtra(Const.GROUP_ID, groupId);
                        intent.putExtra(Const.REMOVE, false);
                        intent.putExtra(Const.GROUP_MUTE_TYPE, MemberMuteStatusType.WHITE.getValue());
                        // Every launch from this screen uses GROUP_SELECT_MUTE_LIST, which
                        // onActivityResult handles by rebuilding both lists. The screen opens only
                        // if the member list fetch succeeds, and the fetched list is not passed
                        // on.
                        startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
                    }
                });

            }
        });

        // The add button takes the avatar size and the same right margin as an avatar, so it lines
        // up in the row.
        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        addButtonParams.setMargins(0, 0, avatarSpacing, 0);
        whiteAddButton.setLayoutParams(addButtonParams);
        whiteAddButton.setImageResource(R.drawable.rce_ic_add_group_member);
        whiteListContainer.addView(whiteAddButton);

        // The remove button ends the row, so it gets no margin.
        LinearLayout.LayoutParams removeButtonParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        maxAvatarCount = 5;
        whiteRemoveButton = new ImageView(this);
        whiteRemoveButton.setImageResource(R.drawable.rce_ic_kick_group_member);
        whiteRemoveButton.setLayoutParams(removeButtonParams);
        // Opens the selection screen in remove mode straight away, without the member fetch that
        // the add button makes first.
        whiteRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupMuteActivity.this, GroupMemberMuteSelectActivity.class);
                intent.putExtra(Const.GROUP_ID, groupId);
                intent.putExtra(Const.REMOVE, true);
                intent.putExtra(Const.GROUP_MUTE_TYPE, MemberMuteStatusType.WHITE.getValue());
                startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
            }
        });
        whiteListContainer.addView(whiteRemoveButton);

        // On first launch the list is still empty, so the remove button starts hidden; on a
        // rebuild it follows the members from the last refresh until refreshMembers updates it.
        if (whiteListMembers != null && whiteListMembers.size() == 0)
            whiteRemoveButton.setVisibility(View.GONE);
        else
            whiteRemoveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors initWhiteList for the black list. It is also where layoutBlackList is looked up, so
     * the switch handler and loadGroupInfo need it to have run before they show or hide that
     * section.
     */
    private void initBlackList() {
        layoutBlackList = (LinearLayout) findViewById(R.id.layoutBlackList);
        blackListTitle = (ListItemTextView) findViewById(R.id.blackListTitle);
        blackListContainer = (LinearLayout) findViewById(R.id.blackListContainer);

        blackListTitle.setOnClickListener(this);
        blackAddButton = new ImageView(this);
        // Same fetch-then-open launch as the white add button, with the BLACK type value.
        blackAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                        Intent intent = new Intent(GroupMuteActivity.this, GroupMemberMuteSelectActivity.class);
                        intent.putExtra(Const.GROUP_ID, groupId);
                        intent.putExtra(Const.REMOVE, false);
                        intent.putExtra(Const.GROUP_MUTE_TYPE, MemberMuteStatusType.BLACK.getValue());
                        startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
                    }
                });
            }
        });
        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        addButtonParams.setMargins(0, 0, avatarSpacing, 0);
        blackAddButton.setLayoutParams(addButtonParams);
        blackAddButton.setImageResource(R.drawable.rce_ic_add_group_member);
        blackListContainer.addView(blackAddButton);

        LinearLayout.LayoutParams removeButtonParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        maxAvatarCount = 5;
        blackRemoveButton = new ImageView(this);
        blackRemoveButton.setImageResource(R.drawable.rce_ic_kick_group_member);
        blackRemoveButton.setLayoutParams(removeButtonParams);
        blackRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupMuteActivity.this, GroupMemberMuteSelectActivity.class);
                intent.putExtra(Const.GROUP_ID, groupId);
                intent.putExtra(Const.REMOVE, true);
                intent.putExtra(Const.GROUP_MUTE_TYPE, MemberMuteStatusType.BLACK.getValue());
                startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
            }
        });
        blackListContainer.addView(blackRemoveButton);

        if (blackListMembers != null && blackListMembers.size() == 0)
            blackRemoveButton.setVisibility(View.GONE);
        else
            blackRemoveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the all-mute switch, then fetches the group info and sets the screen to match the
     * stored mute status before refreshing members. On failure only the base callback runs, so the
     * switch and rows keep their current state.
     */
    private void loadGroupInfo() {
        groupAllMuteSwitch = (ListItemSwitchButton) findViewById(R.id.groupAllMute);
        groupAllMuteSwitch.setSwitchButtonClickListener(muteSwitchListener);
        GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo result) {
                groupInfo = result;
                // Mute off matches the switch handler's off branch, except that the black list row
                // is left as built rather than rebuilt.
                if (groupInfo.getGroupMuteStatus().equals(GroupMuteStatus.MUTE_OFF)) {
                    groupAllMuteSwitch.setCheckedImmediately(false);
                    whiteListTitle.setTitleColor(getResources().getColor(R.color.color_divider_line));
                    whiteListTitle.setArrowVisibility(View.GONE);
                    whiteListTitle.setClickable(false);
                    whiteListContainer.removeAllViews();
                    whiteListContainer.addView(whiteAddButton);  // the add button comes first
                    whiteAddButton.setImageResource(R.drawable.rce_group_mute_white_list_disable);
                    whiteAddButton.setClickable(false);
                    refreshMembers(false);
                } else {
                    groupAllMuteSwitch.setCheckedImmediately(true);
                    whiteListTitle.setTitleColor(getResources().getColor(R.color.color_normal_text));
                    whiteListTitle.setArrowVisibility(View.VISIBLE);
                    whiteListTitle.setClickable(true);
                    whiteAddButton.setImageResource(R.drawable.rce_ic_add_group_member);
                    whiteAddButton.setClickable(true);
                    layoutBlackList.setVisibility(View.GONE);
                    refreshMembers(true);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a rebuild; any other result leaves the screen as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case IntentRequestCode.GROUP_SELECT_MUTE_LIST:
                    //After returning from the member selection, rebuild the lists.
                    whiteListContainer.removeAllViews();
                    blackListContainer.removeAllViews();
                    // The info fetch starts before the rows get new buttons; the two init calls
                    // below must be done before its callback restyles whiteAddButton and
                    // layoutBlackList and calls refreshMembers.
                    loadGroupInfo();
                    initWhiteList();
                    initBlackList();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; on recreation onCreate reads the group id from the intent again
        // and fetches everything anew.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Hides the action bar's option item and sets the screen title.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_group_mute));
    }

    @Override
    public void onClick(View v) {
        // Tapping a list title opens the selection screen to view that list, with REMOVE false and
        // SHOW_CHECKBOX false. Titles receive taps only while refreshMembers or the mute branches
        // leave them clickable.
        if (v.getId() == R.id.whiteListTitle || v.getId() == R.id.blackListTitle) {
            Intent intent = new Intent(GroupMuteActivity.this, GroupMemberMuteSelectActivity.class);
            intent.putExtra(Const.GROUP_ID, groupId);
            intent.putExtra(Const.REMOVE, false);
            intent.putExtra(Const.SHOW_CHECKBOX, false);
            if (v.getId() == R.id.whiteListTitle)
                intent.putExtra(Const.GROUP_MUTE_TYPE, MemberMuteStatusType.WHITE.getValue());
            else
                intent.putExtra(Const.GROUP_MUTE_TYPE, MemberMuteStatusType.BLACK.getValue());

            startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
        }
    }
}
