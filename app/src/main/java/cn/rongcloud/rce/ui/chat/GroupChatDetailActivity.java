/*
 * Shows and edits the settings of one group conversation, identified by targetId: the header name
 * and portrait, a row of member avatars, the user's own alias, a favourite switch, and entry
 * points to the search, notice, rename, membership and management screens. onCreate wires the
 * views and starts three loads. loadGroupInfo sets the group type and manager flags and only then
 * calls refreshMemberList, which reads those flags to size the avatar row. Child screens report
 * back through onActivityResult, which updates the views and the change flags that setResultData
 * turns into this screen's result on back. A GroupInfoUpdateEvent reruns the manager and member
 * steps.
 */
package cn.rongcloud.rce.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupInviteInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.PortraitUtils;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.group.AddGroupMemberActivity;
import cn.rongcloud.rce.ui.group.ChangeGroupNameActivity;
import cn.rongcloud.rce.ui.group.GroupManagementActivity;
import cn.rongcloud.rce.ui.group.GroupMemberDetailActivity;
import cn.rongcloud.rce.ui.group.GroupNoticeActivity;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.group.UpdateGroupAliasActivity;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.PhotoUtils;
import cn.rongcloud.rce.ui.utils.UploadPortraitUtil;
import cn.rongcloud.rce.ui.widget.IconTextView;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.push.common.RLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊天详情
 */
public class GroupChatDetailActivity extends ChatDetailActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final static String TAG = GroupChatDetailActivity.class.getSimpleName();
    /**
     * True for any group type other than CUSTOM (department or all-staff groups). Such groups get
     * no add or remove buttons, no quit button and no save-to-contacts switch.
     */
    private boolean isFixedGroup;
    private LinearLayout memberContainer;
    private ListItemTextView moreGroupMemberItem;
    private ListItemTextView groupNameItem;
    private ListItemTextView groupAdminItem;
    private ListItemTextView groupQrcodeItem;
    private ListItemTextView myGroupAliasItem;//我的群别名
    private LinearLayout groupManagementLayout;
    private IconTextView msgSearchView;
    private IconTextView announcementView;

    private TextView userNameText;
    private AsyncImageView groupPortrait;
    private TextView departmentTypeText;
    private ListItemSwitchButton saveToContactSwitch;
    private Button quitGroupButton;
    /**
     * Current portrait as a URI string. It comes from the server, the local cache, a regenerated
     * image or a finished upload, and it is passed to the message search screen.
     */
    private String portraitUrl;
    private String groupName;
    private UploadPortraitUtil uploadPortraitUtil;
    /**
     * Number of member avatars drawn before the add and remove buttons: 7 for fixed groups, 6 for
     * custom groups, and 5 when the user is also the manager. In each case the row holds seven
     * slots in total.
     */
    private int maxAvatarCount;
    /**
     * Member count taken from the group info and then replaced by the size of the fetched member
     * list. It is returned to the caller by setResultData.
     */
    private int memberCount;
    /**
     * Created when a cropped image comes back, and dismissed by the upload listener on success or
     * on any failure.
     */
    private LoadingDialog loadingDialog;

    /**
     * Set only by applyManagerInfo, when the manager id equals the cached user id. When the group
     * has no manager it keeps its previous value, false by default.
     */
    private boolean isManager = false;
    /**
     * Also guards against wiring the portrait upload twice, because applyTopState only calls
     * setupPortraitUpload when this was false. It is saved and restored across recreation.
     */
    private boolean haveUploadPortraitAuthority = false;

    /**
     * Set when a rename comes back. setResultData then returns the new title together with the
     * member count.
     */
    private boolean isNameChanged = false;
    private boolean isMembersChanged = false;
    /**
     * Set from the group's extra JSON field and forwarded to the management screen as
     * is_air_group.
     */
    private boolean isAirGroup = false;
    /**
     * Overwritten in every onCreate by the rce_group_server system property, falling back to the
     * string resource. Being static, the last value set is shared by all instances, and
     * loadAirGroupState appends its endpoint path to it.
     */
    public static String baseUrl = "http://groupserver.example/";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        baseUrl = System.getProperty ("rce_group_server", getString (R.string.rce_group_server));
        setContentView (R.layout.rce_activity_group_chat_detail);

        // Paired with the unregister in onDestroy. It enables the two onEventMainThread handlers,
        // which the EventBus library finds by that method name and calls on the main thread.
        EventBus.getDefault ().register (this);

        moreGroupMemberItem = (ListItemTextView) findViewById (R.id.moreGroupMember);
        groupNameItem = (ListItemTextView) findViewById (R.id.groupName);
        myGroupAliasItem = (ListItemTextView) findViewById (R.id.myGroupAlias);
        groupManagementLayout = (LinearLayout) findViewById(R.id.layoutGroupManagement);
        userNameText = (TextView) findViewById (R.id.tv_user_name);
        groupAdminItem = (ListItemTextView) findViewById (R.id.groupAdmin);
        groupQrcodeItem = (ListItemTextView) findViewById (R.id.groupQrcode);
        msgSearchView = (IconTextView) findViewById (R.id.itv_msg_search);
        announcementView = (IconTextView) findViewById (R.id.itv_group_announcement);
        departmentTypeText = (TextView) findViewById (R.id.departmentType);
        memberContainer = (LinearLayout) findViewById (R.id.groupMemberContainer);
        groupPortrait = (AsyncImageView) findViewById (R.id.groupPortrait);
        quitGroupButton = (Button) findViewById (R.id.btnQuitGroup);

        // Shows a count of 0 until the member list callback in refreshMemberList replaces the
        // title with the real size.
        String title = String.format (getResources ().getString (R.string.rce_group_members), 0);
        moreGroupMemberItem.setTitle (title);
        moreGroupMemberItem.setOnClickListener (this);
        msgSearchView.setOnClickListener (this);
        announcementView.setOnClickListener (this);
        groupQrcodeItem.setOnClickListener (this);
        // After recreation the portrait upload helper has to be rebuilt before the pending file
        // URI is restored into it, because a crop result may still arrive for a photo picked
        // before the process was recreated.
        if (savedInstanceState != null) {
            haveUploadPortraitAuthority = savedInstanceState.getBoolean ("HAVE_UPLOAD_PORTRAIT_AUTHORITY");
            if (haveUploadPortraitAuthority) {
                setupPortraitUpload ();
            }
            String uploadUriString = savedInstanceState.getString ("UPLOAD_URI");
            if (!TextUtils.isEmpty (uploadUriString)) {
                uploadPortraitUtil.setUploadFileUri (Uri.parse (uploadUriString));
            }
        }

        initViews ();

        // Both requests run asynchronously, so their results fill in the views after onCreate
        // returns. The header first shows the name passed in the intent.
        loadGroupInfo ();
        loadMyGroupAlias ();//群别名

        Intent intent = getIntent ();
        userNameText.setText (intent.getStringExtra (Const.NAME));

        saveToContactSwitch = (ListItemSwitchButton) this.findViewById (R.id.saveToContact);

        // The listener is attached only after setCheckedImmediately. This way the initial state
        // read from the server does not call onCheckedChanged and send a spurious add or delete
        // request.
        GroupTask.getInstance ().isFavGroup (targetId, new SimpleResultCallback<Boolean> () {
            @Override
            public void onSuccessOnUiThread (Boolean result) {
                saveToContactSwitch.setCheckedImmediately (result);
                saveToContactSwitch.setSwitchButtonChangedListener (GroupChatDetailActivity.this);
            }
        });
    }


    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        actionBar.setOptionVisible (View.GONE);
        actionBar.setTitle (getResources ().getString (R.string.rce_group_chat_detail_title));
    }

    /**
     * Used for regenerated portraits and for portraits from update events. It keeps portraitUrl in
     * step with what the avatar shows.
     */
    private void updatePortrait(Uri uri) {
        groupPortrait.setAvatar (uri.toString (), R.drawable.rce_ic_group_portrait);
        portraitUrl = uri.toString ();
    }

	/**
	 * Decides whether the current user may rename the group and change its portrait. A group with
	 * no manager id grants this to everyone. A manager id equal to the user's own grants it and
	 * marks isManager. Any other id revokes it and removes the portrait click listener. Example:
	 * on the first call for the manager, the flag is false, so applyTopState(true) sets up the
	 * upload. On a later update event the flag is true, so nothing is wired twice.
	 */
	private void applyManagerInfo(GroupInfo groupInfo) {
		String managerId = groupInfo.getManagerId ();
        if (TextUtils.isEmpty (managerId)) {
            applyTopState (!haveUploadPortraitAuthority);
            haveUploadPortraitAuthority = true;
        } else {
            if (managerId.equals (CacheTask.getInstance ().getUserId ())) {
                applyTopState (!haveUploadPortraitAuthority);
                isManager = true;
                haveUploadPortraitAuthority = true;
            } else {
                isManager = false;
                haveUploadPortraitAuthority = false;
                groupPortrait.setOnClickListener (null);
            }

            // Only fetched when a manager exists. The admin row shows the manager's display name
            // within this group, resolved by GroupTask from the staff record.
            UserTask.getInstance ().getStaffInfo (managerId, new SimpleResultCallback<StaffInfo> () {
                @Override
                public void onSuccessOnUiThread (StaffInfo result) {
                    if (result != null) {
                        groupAdminItem.setDetail (GroupTask.getInstance ().getDisplayName (targetId, result.getUserId (), result.getName ()));
                    }
                }
            });
        }
    }

    /**
     * The parameter shadows the field and means "upload not yet set up". The rename click listener
     * is attached on every call, but setupPortraitUpload only runs when the parameter is true.
     */
    private void applyTopState(boolean isManager) {
        groupNameItem.setOnClickListener (this);
        if (isManager) {
            setupPortraitUpload ();
        }
    }


	/**
	 * true为空群
	 */
    private boolean parseAirGroup(String vcharP3) {

		// Reads the isAirGroup flag from the group's extra JSON text. Empty text, malformed JSON
		// or a missing key all give false. For example, {"isAirGroup":true} gives true and {}
		// gives false.
		if (TextUtils.isEmpty (vcharP3)) {
			return false;
		}
		try {
			JSONObject object = new JSONObject (vcharP3);
			// 群标记，默认为false。true为空群；
			boolean isAirGroup = object.optBoolean ("isAirGroup",false);
			return isAirGroup;
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		return false;
	}

    /**
     * Asks the server for the current user's member record and shows its nickname. An empty result
     * leaves the row's detail as it is. On failure it falls back to the locally stored member
     * record. The click listener is attached whatever the outcome.
     */
    private void loadMyGroupAlias() {
        GroupTask.getInstance ().getGroupMemberNickNameFromServer (targetId, IMTask.IMKitApi.getCurrentUserId(), new SimpleResultCallback<GroupSingleMemberInfo> () {
            @Override
            public void onSuccessOnUiThread (GroupSingleMemberInfo groupSingleMemberInfo) {
                // Passes null as the first argument so that only the fetched member record is used
                // to resolve the name.
                String displayName = GroupTask.getInstance ().getGroupMemberNickName(null,groupSingleMemberInfo);
                if (!TextUtils.isEmpty (displayName)) {
                    myGroupAliasItem.setDetail(displayName);
                }
            }

            @Override
            public void onFailOnUiThread (RceErrorCode rceErrorCode) {
                super.onFailOnUiThread (rceErrorCode);
                GroupMemberInfo info = GroupTask.getInstance ().getGroupMemberFromDb (targetId, IMTask.IMKitApi.getCurrentUserId());
                if (info != null) {
                    if (!TextUtils.isEmpty (info.getNickName()))
                        myGroupAliasItem.setDetail (info.getNickName());
                }
            }
        });
        myGroupAliasItem.setOnClickListener(this);
    }

    /**
     * Requests this group's dissolution state from the group server, with groupId as the only
     * parameter. The reply's Data object is stored through saveGroupState. Note that here a
     * missing isAirGroup key defaults to true, while parseAirGroup defaults to false.
     */
    private void loadAirGroupState(){
        Map<String, String> params = new HashMap<> ();
        params.put("groupId", targetId);
        GroupTask.getInstance ().setAirGroupState (baseUrl + "CreatGroup/flightdynamic/getGroupDissolution?", params, new cn.rongcloud.rce.lib.Callback<String> () {
            @Override
            public void onSuccess(String result) {
                RLog.d (TAG, "onSuccess："+result);
                try {
                    JSONObject object = new JSONObject (result);

                    // A reply without a Data object, or one that is not JSON, stores nothing. A
                    // failed request is only logged.
                    JSONObject data = object.optJSONObject ("Data");
                    if (data != null) {
                        GroupTask.getInstance().saveGroupState(targetId,data.optBoolean ("isAirGroup",true));
                    }

                } catch (JSONException e) {
                    e.printStackTrace ();
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                RLog.d (TAG, "rceErrorCode："+rceErrorCode);
            }
        });
    }

    /**
     * Loads the group and applies everything that depends on it, in order: the name and member
     * count, fixed-group or air-group restrictions, the portrait fallback chain, the manager
     * rights, and finally the member row.
     */
    private void loadGroupInfo() {
        GroupTask.getInstance ().getGroupInfo (targetId, new SimpleResultCallback<GroupInfo> () {
            @Override
            public void onSuccessOnUiThread (GroupInfo info) {
                groupName = info.getName ();
                userNameText.setText (info.getName ());
                groupNameItem.setDetail (info.getName ());
                memberCount = info.getMemberCnt ();

                // Every non-CUSTOM type counts as fixed. Only DEPARTMENT and ALL get a tag text,
                // so any other fixed type shows the tag view with its layout default.
                isFixedGroup = !info.getType ().equals (GroupInfo.GroupType.CUSTOM);
                if (isFixedGroup) {
                    departmentTypeText.setVisibility (View.VISIBLE);
                    if (info.getType ().equals (GroupInfo.GroupType.DEPARTMENT)) {
                        departmentTypeText.setText (R.string.rce_group_tag_department);
                    } else if (info.getType ().equals (GroupInfo.GroupType.ALL)) {
                        departmentTypeText.setText (R.string.rce_group_tag_all);
                    }
                    quitGroupButton.setVisibility (View.GONE); // 群不能主动退出
                    saveToContactSwitch.setVisibility (View.GONE); // 群不能保存到通讯录
                } else {
                    departmentTypeText.setVisibility (View.GONE);
                }
				// An air group also hides the quit button, even for a custom group, and then asks
				// the server for its current state.
				if (parseAirGroup (info.getVcharP3 ())) {
					isAirGroup = true;
					quitGroupButton.setVisibility (View.GONE); // 空群不能退出
					//查询空群的其他逻辑
                    loadAirGroupState ();
				}
                portraitUrl = info.getPortraitUrl ();
                // Without a server portrait, the locally cached group portrait is used and written
                // back to the local group record. When there is no cached file either, a new one
                // is generated asynchronously and shown through updatePortrait.
                if (TextUtils.isEmpty (portraitUrl)) {
                    Uri uri = PortraitUtils.getGroupPortraitUri (targetId);
                    portraitUrl = (uri != null ? uri.toString () : null);
                    if (portraitUrl != null) {
                        // update the local group portrait
                        GroupTask.getInstance ().updateLocalGroupPortrait (targetId, portraitUrl);
                    } else {
                        // regenerate portrait
                        regeneratePortrait ();
                    }
                }

                if (!TextUtils.isEmpty (portraitUrl)) {
                    groupPortrait.setResource (Uri.parse (portraitUrl));
                }

                // Must run before refreshMemberList and the arrow check below, since both read
                // isManager.
                applyManagerInfo (info);

                if (isFixedGroup || !isManager) {
                    groupNameItem.setArrowVisibility (View.GONE); // 只有自定义群的管理员可修改群名称
                }

                // Management is offered only when the user is the manager of a CUSTOM group. Both
                // the manager id and the type are checked here.
                if (TextUtils.equals (info.getManagerId (), IMTask.IMKitApi.getCurrentUserId ()) && info.getType() == GroupInfo.GroupType.CUSTOM) {
                    groupManagementLayout.setVisibility (View.VISIBLE);
                    groupManagementLayout.setOnClickListener(GroupChatDetailActivity.this);
                } else {
                    groupManagementLayout.setVisibility(View.GONE);
                }


                // 刷新群成员信息
                refreshMemberList ();
            }
        });
    }

    /**
     * Builds the avatar row inside memberContainer. Callers that rebuild it clear the container
     * first, because the add and remove buttons are appended again on every call. For a custom
     * group the buttons are added at once, and the member avatars are inserted ahead of them when
     * the list arrives.
     */
    private void refreshMemberList() {
        int avatarSize = (int) getResources ().getDimension (R.dimen.rce_dimen_size_36);
        int avatarPaddingLeft = (int) getResources ().getDimension (R.dimen.rce_dimen_size_14);
        // Splits the row width, less the left and right padding, into seven equal slots and uses
        // the remainder of each slot as the left margin. Example: a 1080px screen with 42px
        // padding and 108px avatars gives (1080-84)/7 = 142, and 142-108 = 34px.
        int margin = (RongUtils.getScreenWidth () - avatarPaddingLeft * 2) / 7 - avatarSize;

        if (isFixedGroup) {
            maxAvatarCount = 7; // 最多显示7个头像
        } else {
            // Opens the contact picker with the current member ids preselected. The picker's
            // selection returns under GROUP_ADD_MEMBER. If the list is empty, the picker opens
            // without a selection config.
            ImageView addMemberView = new ImageView (this);
            addMemberView.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    // Fetches the current members so the picker opens with them preselected. The
                    // selection comes back under request code GROUP_ADD_MEMBER.
                    GroupTask.getInstance ().getGroupMemberList (targetId, new SimpleResultCallback<List<GroupMemberInfo>> () {
                        @Override
                        public void onSuccessOnUiThread (List<GroupMemberInfo> memberInfos) {
                            Intent intent = new Intent (GroupChatDetailActivity.this, AddGroupMemberActivity.class);
                            intent.putExtra (Const.TARGET_ID, targetId);
                            if (memberInfos != null && memberInfos.size () > 0) {

                                ArrayList<String> memberIds = new ArrayList<> (memberInfos.size ());

                                for (GroupMemberInfo info : memberInfos) {
                                    memberIds.add (info.getMemberId ());
                                }

                                SelectConfig config = new SelectConfig ();
                                config.addSelectedIds (memberIds);
                                intent.putExtra ("selectConfig", config);
                            }

                            startActivityForResult (intent, IntentRequestCode.GROUP_ADD_MEMBER);
                        }
                    });

                }
            });
            LinearLayout.LayoutParams addMemberViewParams = new LinearLayout.LayoutParams (avatarSize, avatarSize);
            addMemberViewParams.setMargins (margin, 0, 0, 0);
            addMemberView.setLayoutParams (addMemberViewParams);

            addMemberView.setImageResource (R.drawable.rce_ic_add_group_member);
            // 添加到容器中
            memberContainer.addView (addMemberView);

            LinearLayout.LayoutParams removeMemberViewParams = new LinearLayout.LayoutParams (avatarSize, avatarSize);
            removeMemberViewParams.setMargins (margin, 0, 0, 0);
            // Custom groups lose one avatar slot to the add button, and managers lose a second one
            // to the remove button, so the row always totals seven views.
            maxAvatarCount = 6; // 最多显示6个头像
            if (isManager) {
                maxAvatarCount = 5;
                ImageView removeMemberView = new ImageView (this);
                removeMemberView.setImageResource (R.drawable.rce_ic_kick_group_member);
                removeMemberView.setLayoutParams (removeMemberViewParams);
                removeMemberView.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        // Opens the member list in remove mode. Any OK result triggers a full
                        // rebuild of the row.
                        Intent intent = new Intent (GroupChatDetailActivity.this, GroupMemberDetailActivity.class);
                        intent.putExtra (Const.TARGET_ID, targetId);
                        intent.putExtra (Const.REMOVE, true);
                        startActivityForResult (intent, IntentRequestCode.GROUP_REMOVE_MEMBER);
                    }
                });

                // 添加到容器中
                memberContainer.addView (removeMemberView);
            }
        }

        // The title and memberCount use the full list size, but at most maxAvatarCount avatars are
        // drawn. The loop stops once the counter passes 7, so no more than 8 members are visited.
        GroupTask.getInstance ().getGroupMemberList (targetId, new SimpleResultCallback<List<GroupMemberInfo>> () {
            @Override
            public void onSuccessOnUiThread (List<GroupMemberInfo> members) {
                String title = String.format (GroupChatDetailActivity.this.getResources ().getString (R.string.rce_group_members), members.size ());
                memberCount = members.size ();
                moreGroupMemberItem.setTitle (title);
                List<UserInfo> userInfos = new ArrayList<> ();

                int i = 0;
                for (GroupMemberInfo member : members) {
                    String portrait = member.getPortraitUrl ();
                    if (TextUtils.isEmpty (portrait)) {
                        // Members without a portrait URL get a generated default avatar built from
                        // their name and id.
                        portrait = DefaultPortraitGenerate.generateDefaultAvatar (member.getName (), member.getMemberId ());
                    }

                    if (i < maxAvatarCount) {
                        AsyncImageView imageView = new AsyncImageView (GroupChatDetailActivity.this);
                        imageView.setCornerRadius ((int) getResources ().getDimension (R.dimen.rce_dimen_size_4));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (avatarSize, avatarSize);
                        // The first avatar sits flush at the start of the row. Later ones, like
                        // the buttons, take the computed slot margin.
                        if (i > 0) {
                            params.setMargins (margin, 0, 0, 0);
                        }
                        imageView.setScaleType (ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams (params);
                        imageView.setAvatar (portrait, R.drawable.rc_default_portrait);

                        // Compares the child count with one view per member plus the buttons: 2
                        // for a manager, 1 otherwise. When they are equal the avatar is skipped.
                        // Because of the continue, the counter and userInfos are not advanced for
                        // that member.
                        int removeCount = isManager ? 2 : 1;
                        if (memberContainer.getChildCount () == members.size () + removeCount) {
                            continue;
                        }
                        // 添加到容器中
                        memberContainer.addView (imageView, i);
                    }

                    userInfos.add (new UserInfo (member.getMemberId (), member.getName (),
                            TextUtils.isEmpty (member.getPortraitUrl ()) ? null : Uri.parse (member.getPortraitUrl ())));

                    i++;
                    if (i > 7) { // Max 8
                        break;
                    }
                }

            }
        });

    }

    /**
     * Wires the group portrait for changing: a tap opens the photo dialog, and the chosen image is
     * uploaded by UploadPortraitUtil. The PhotoUtils target id is set to this group, and results
     * reach the helper through onActivityResult.
     */
    private void setupPortraitUpload() {
        uploadPortraitUtil = new UploadPortraitUtil (this);
        uploadPortraitUtil.getPhotoUtils ().setTargetId (targetId);
        groupPortrait.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                uploadPortraitUtil.showPhotoDialog ();
            }
        });

        uploadPortraitUtil.setUploadPortraitListener (new UploadPortraitUtil.onUploadPortraitListener () {
            @Override
            public void onUploadSuccess(final String url, final String localPath) {
                RceLog.i (TAG, "onUploadSuccess : " + localPath);

                // The uploaded URL is then saved as the group portrait on the server. The view is
                // updated only after that call succeeds.
                GroupTask.getInstance ().updateGroupPortrait (targetId, url, new BooleanResultCallback () {
                    @Override
                    public void onTrueOnUiThread() {
                        // Prefers the remote URL and falls back to the local file path when the
                        // upload gave no URL. If both are empty, the view stays unchanged.
                        if (!TextUtils.isEmpty (url)) {
                            groupPortrait.setAvatar (Uri.parse (url));
                            portraitUrl = url;
                        } else if (!TextUtils.isEmpty (localPath)) {
                            groupPortrait.setAvatar (Uri.parse (localPath));
                            portraitUrl = localPath;
                        }

                        // The dialog exists only if a crop result arrived first. Every success and
                        // failure path dismisses it, so it cannot stay on screen after the upload
                        // ends.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss ();
                        }
                    }

                    @Override
                    public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss ();
                        }
                    }
                });
            }

            @Override
            public void onUploadFailed(RceErrorCode rceErrorCode) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss ();
                }
            }
        });
    }

    /**
     * Sends a result only when something changed. A rename adds the title and member count. A
     * member change adds the count alone. Example: removing members without renaming returns
     * RESULT_OK with just MEMBER_COUNT. With no changes, setResult is not called at all.
     */
    private void setResultData() {
        Intent data = null;

        if (isNameChanged) {
            data = new Intent ();
            data.putExtra (Const.TITLE, groupName);
            data.putExtra (Const.MEMBER_COUNT, memberCount);
        }

        if (isMembersChanged) {
            if (data == null) {
                data = new Intent ();
            }
            data.putExtra (Const.MEMBER_COUNT, memberCount);
        }

        if (data != null) {
            setResult (RESULT_OK, data);
        }
    }

    /**
     * The cached portrait is deleted first so that generation does not return the old file. The
     * new image is then shown and stored in portraitUrl.
     */
    private void regeneratePortrait() {
        PortraitUtils.deleteGroupPortrait (targetId);
        GroupTask.getInstance ().generateAndRefreshGroupPortrait (targetId, new SimpleResultCallback<Uri> () {
            @Override
            public void onSuccessOnUiThread(Uri uri) {
                updatePortrait (uri);
            }
        });
    }

    /**
     * Only RESULT_OK results are acted on. Cancelled ones fall straight through to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PhotoUtils.INTENT_CROP:
                    // The loading dialog is shown before the cropped image is handed to
                    // PhotoUtils, which starts the upload. The upload listener dismisses it later.
                    loadingDialog = LoadingDialog.create (this).setDetailLabel (getString (R.string.rce_upload_avatar_loading)).show ();
                    uploadPortraitUtil.getPhotoUtils ().onActivityResult (this, requestCode, resultCode, data);
                    break;
                case PhotoUtils.INTENT_TAKE:
                case PhotoUtils.INTENT_SELECT:
                    uploadPortraitUtil.getPhotoUtils ().onActivityResult (this, requestCode, resultCode, data);
                    break;
                case IntentRequestCode.GROUP_UPDATE_ALIAS:
                    // An empty alias means the alias was cleared, so the "unset" text is shown
                    // instead of blank.
                    String alias = data.getStringExtra (Const.GROUP_ALIAS);
                    if (!TextUtils.isEmpty (alias)) {
                        myGroupAliasItem.setDetail (alias);
                    } else {
                        myGroupAliasItem.setDetail (getResources ().getString (R.string.rce_group_alias_unset));
                    }
                    break;
                case IntentRequestCode.GROUP_ADD_MEMBER:
                    List<String> contacts = data.getStringArrayListExtra ("selectedContacts");
                    // Nothing is sent when the picker returned no contacts.
                    if (contacts != null && contacts.size () > 0) {
                        GroupTask.getInstance ().addMemberToGroup (targetId, contacts, new SimpleResultCallback<GroupInviteInfo> () {
                            @Override
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                Toast.makeText (GroupChatDetailActivity.this, getResources ().getString (R.string.rce_operation_failed), Toast.LENGTH_SHORT).show ();
                            }

                            @Override
                            public void onSuccessOnUiThread(GroupInviteInfo inviteInfo) {
                                // When the group needs the manager's permission to join, only an
                                // invitation is sent and the row stays unchanged. Otherwise the
                                // members were added, so the row is rebuilt and the change is
                                // reported on back.
                                if (inviteInfo.getNeedJoinPermit ()) {
                                    Toast.makeText (GroupChatDetailActivity.this, getString (R.string.rce_group_add_member_invite_sent), Toast.LENGTH_SHORT).show ();
                                } else {
                                    isMembersChanged = true;
                                    memberContainer.removeAllViews ();
                                    refreshMemberList ();
                                }
                            }
                        });
                    }
                    break;
                case IntentRequestCode.GROUP_CHANGE_NAME:
                    // An empty name is ignored and isNameChanged is left unchanged.
                    String newName = data.getStringExtra (Const.GROUP_NAME);
                    if (!TextUtils.isEmpty (newName)) {
                        isNameChanged = true;
                        groupName = newName;
                        userNameText.setText (newName);
                        groupNameItem.setDetail (newName);
                    }
                    break;

                case IntentRequestCode.GROUP_REMOVE_MEMBER:
                    isMembersChanged = true;
                    memberContainer.removeAllViews ();
                    refreshMemberList ();
                    break;
                case IntentRequestCode.GROUP_MANAGEMENT:
                    // When the management screen reports that the group was dismissed, this screen
                    // closes, since the group no longer exists.
                    if (data != null && data.getBooleanExtra("group_dismiss_success",false)){// 群已解散
                        finish ();
                    }
                    break;
            }
        }

        // Called for every request code, so results meant for the base activity still reach it.
        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackClick() {
        // The result must be set before the base handler leaves the screen, since a result set
        // after finishing is not delivered. The same applies in onBackPressed.
        setResultData ();
        super.onBackClick ();
    }

    @Override
    public void onBackPressed() {
        setResultData ();
        super.onBackPressed ();
    }

    /**
     * Adds or removes this group from the saved-groups list to match the switch. A toast appears
     * only on success, and a failure leaves the switch where the user moved it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            List<String> ids = new ArrayList<> ();
            ids.add (targetId);

            GroupTask.getInstance ().addFavGroup (ids, new BooleanResultCallback () {
                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText (GroupChatDetailActivity.this, R.string.rce_add_success, Toast.LENGTH_SHORT).show ();
                }
            });
        } else {
            GroupTask.getInstance ().deleteFavGroup (targetId, new BooleanResultCallback () {
                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText (GroupChatDetailActivity.this, R.string.rce_remove_success, Toast.LENGTH_SHORT).show ();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Routes taps by view id. Every branch falls through to super.onClick, so the base class
        // still handles views it owns.
        if (v.getId () == R.id.moreGroupMember) {
            Intent intent = new Intent (this, GroupMemberDetailActivity.class);
            intent.putExtra (Const.TARGET_ID, targetId);
            startActivity (intent);
        } else if (v.getId () == R.id.groupName) {
            Intent intent = new Intent (this, ChangeGroupNameActivity.class);
            intent.putExtra (Const.GROUP_NAME, groupName);
            intent.putExtra (Const.TARGET_ID, targetId);
            startActivityForResult (intent, IntentRequestCode.GROUP_CHANGE_NAME);
        }else if (v.getId () == R.id.itv_msg_search) {
            Intent intent = new Intent (this, SearchActivity.class);
            intent.putExtra("type", SearchActivity.TYPE_MESSAGE_SEARCH);
            intent.putExtra("user_show_name", groupName);
            intent.putExtra("user_portrait", portraitUrl);
            intent.putExtra("conversation_type", conversationType.getValue());
            intent.putExtra("conversation_id", targetId);
            startActivity (intent);
        }else if (v.getId () == R.id.itv_group_announcement) {
            Intent intent = new Intent (this, GroupNoticeActivity.class);
            intent.putExtra (Const.GROUP_ID, targetId);
            startActivity (intent);
        } else if (v.getId() == R.id.myGroupAlias) {
            Intent intent = new Intent(GroupChatDetailActivity.this, UpdateGroupAliasActivity.class);
            String alias = "";
            // The alias editor opens only when the user's member record is in the local database.
            // It is prefilled with the stored nickname, or an empty string when there is none.
            GroupMemberInfo info = GroupTask.getInstance ().getGroupMemberFromDb (targetId, IMTask.IMKitApi.getCurrentUserId ());
            if (info != null) {
                if (!TextUtils.isEmpty (info.getNickName())){
                    alias = info.getNickName();
                }
                intent.putExtra(Const.GROUP_ALIAS, alias);
                intent.putExtra(Const.TARGET_ID, targetId);
                intent.putExtra (Const.USER_NAME,info.getName());
                startActivityForResult(intent, IntentRequestCode.GROUP_UPDATE_ALIAS);
            }
        }else if (v.getId () == R.id.layoutGroupManagement) {
            Intent intent = new Intent (this, GroupManagementActivity.class);
            intent.putExtra (Const.GROUP_ID,targetId);
            // Passes the air-group flag so the management screen can treat such groups
            // differently.
            intent.putExtra ("is_air_group",isAirGroup);
            startActivityForResult (intent, IntentRequestCode.GROUP_MANAGEMENT);
		}

        super.onClick (v);
    }

    /**
     * Keeps the pending upload file URI and the upload right. onCreate reads both back under the
     * same keys so that a crop result arriving after recreation can still be uploaded.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (uploadPortraitUtil != null) {
            Uri uri = uploadPortraitUtil.getUploadFileUri ();
            if (uri != null && !TextUtils.isEmpty (uri.toString ())) {
                outState.putString ("UPLOAD_URI", uri.toString ());
            }
        }
        outState.putBoolean ("HAVE_UPLOAD_PORTRAIT_AUTHORITY", haveUploadPortraitAuthority);
        super.onSaveInstanceState (outState);
    }

    /**
     * Asks for confirmation, quits the group on the server, and then clears the local messages of
     * the group conversation. RESULT_OK is set and the screen closes only after the messages are
     * cleared. If clearing reports an error, the screen stays open.
     */
    public void quitGroup(View view) {
        PromptDialog.newInstance (view.getContext (),
                getString (R.string.confirm_quit_group))
                .setPromptButtonClickedListener (new PromptDialog.OnPromptButtonClickedListener () {
                    @Override
                    public void onPositiveButtonClicked() {
                        GroupTask.getInstance ().quitGroup (targetId, new BooleanResultCallback () {
                            @Override
                            public void onTrueOnUiThread() {
                                RongIM.getInstance ().clearMessages (Conversation.ConversationType.GROUP,
                                        targetId, new RongIMClient.ResultCallback<Boolean> () {
                                            @Override
                                            public void onSuccess(Boolean aBoolean) {
                                                setResult (RESULT_OK);
                                                finish ();
                                            }

                                            @Override
                                            public void onError(RongIMClient.ErrorCode e) {

                                            }
                                        });
                            }
                        });
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                }).show ();
    }

    /**
     * Updates from other groups are ignored. For this group, the name, portrait, manager rights
     * and member row are refreshed in the same order loadGroupInfo uses, with the container
     * cleared first so the buttons are not duplicated.
     */
    public void onEventMainThread(Event.GroupInfoUpdateEvent event) {

        GroupInfo groupInfo = event.getGroupInfo ();

        if (targetId.equals (groupInfo.getId ())) {
            groupName = groupInfo.getName ();
            userNameText.setText (groupName);
            groupNameItem.setDetail (groupName);

            if (!TextUtils.isEmpty (groupInfo.getPortraitUrl ())) {
                updatePortrait (Uri.parse (groupInfo.getPortraitUrl ()));
            }
            memberContainer.removeAllViews ();

            applyManagerInfo (groupInfo);
            refreshMemberList ();

            // Here management visibility depends only on the manager id, without the CUSTOM type
            // check that loadGroupInfo applies.
            if (TextUtils.equals (groupInfo.getManagerId (), IMTask.IMKitApi.getCurrentUserId ())) {
                groupManagementLayout.setVisibility (View.VISIBLE);
                groupManagementLayout.setOnClickListener(GroupChatDetailActivity.this);
            } else {
                groupManagementLayout.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters the subscription made in onCreate so that no more events are delivered to
        // this destroyed activity.
        EventBus.getDefault ().unregister (this);
        super.onDestroy ();
    }

    /**
     * Closes this screen whenever the app returns to the conversation list.
     */
    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish ();
    }
}
