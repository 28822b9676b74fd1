/*
 * Shows one user's profile screen and decides which rows, buttons and menu options the viewer may
 * see. onCreate reads the intent flags and the viewer's cached own record, then starts three async
 * loads: star-contact flag, company info and friend relationship. When the relationship arrives it
 * triggers the server staff lookup, which feeds showStaffInfo and then refreshView. refreshView
 * picks a layout from the viewer's and target's user types, friend state, executive flags and
 * entry flags. Event-bus handlers and the profile-settings result keep the name, phone and star
 * icon current, and the IM user cache is refreshed whenever the shown name or portrait changes.
 */
package cn.rongcloud.rce.ui.contact;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendInfo;
import cn.rongcloud.rce.lib.model.FriendRelationship;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.setting.SetUserProfileActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.SettingManagerUtil;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.CrumbView;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.ListItemTextView_UserDetail;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongContext;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailActivity extends BaseActivity {
    /**
     * Both come from the "fullName" and "fullDuty_name" keys of the staff record's extra JSON.
     * They start empty, so the name row falls back to userName and the post row stays hidden until
     * a record carrying them is parsed.
     */
    private String fullName = "";
    private String fullDutyName = "";
    /**
     * Target user id from the USER_ID extra. The NOT_PERMITTED fallback reads it from the intent
     * again; every comparison with the viewer's id uses it.
     */
    private String userId;
    private String userName;
    private String portraitUrl;
    /**
     * The viewer's alias for the target. When non-empty it wins over userName in the header, the
     * IM cache entry, the chat title and the saved display name.
     */
    private String alias;
    /**
     * Only set from saved instance state. It is the last fallback for the header name in
     * onActivityResult, used when both alias and userName are empty.
     */
    private String displayName;
    /**
     * Filled asynchronously by loadCompanyInfo and may still be null when showDetailInfo runs. In
     * that case the department row gets no company-name fallback.
     */
    private CompanyInfo companyInfo;
    private AsyncImageView portraitView;
    private TextView showNameText;
    private TextView friendRequestContent;
    private Button friendButton;
    private ListItemTextView_UserDetail nameItem;
    private ListItemTextView_UserDetail postItem;
    private ListItemTextView cellphoneItem;
    private ListItemTextView phoneItem;
    private ListItemTextView emailItem;
    private ListItemTextView departmentItem;
    private ListItemTextView superiorItem;
    private ListItemTextView enterpriseItem;
    private LinearLayout chatButtonGroup;
    private ImageView favContactView;

    /**
     * The target record currently on screen, null until the first one is shown. showStaffInfo uses
     * the null test to choose between creating an IM cache entry and comparing with the old
     * record. handleStaffInfo compares versions against it.
     */
    private StaffInfo staffInfo;
    /**
     * The viewer's own record from the local cache. It is read in onCreate before initViews, which
     * dereferences its user type; refreshView reads its user type, id and executive flag.
     */
    private StaffInfo myStaffInfo;
    /**
     * Set from the FROM_FRIEND extra. Combined with a non-friend relationship, it selects the
     * reduced branch of refreshView for staff viewers.
     */
    private boolean fromFriend;
    /**
     * Set only in the success callback of getFriendRelationShip. loadStaffInfoFromServer,
     * refreshView and the friend-button listener all dereference it, so they must run only after
     * that callback.
     */
    private FriendRelationship friendRelationship;

    /**
     * When set, a visitor viewing a non-friend sees the target's name with its last character
     * replaced by "*".
     */
    private boolean hideFullName;

    /**
     * Read from the "from_search_select" extra. When true, refreshView hides the chat buttons and
     * the option menu at the end of both the staff-target and visitor-target paths.
     */
    private boolean fromSearchSelect;

    /**
     * Binds views from the inflated layout, so it must run after setContentView and after
     * myStaffInfo is loaded, since it reads the viewer's user type.
     */
    private void initViews() {

        portraitView = (AsyncImageView) findViewById(R.id.img_user_portrait);
        showNameText = (TextView) findViewById(R.id.tv_show_name);
        nameItem = (ListItemTextView_UserDetail) findViewById(R.id.liv_name);
        cellphoneItem = (ListItemTextView) findViewById(R.id.liv_cellphone);
        phoneItem = (ListItemTextView) findViewById(R.id.liv_phone);
        emailItem = (ListItemTextView) findViewById(R.id.liv_email);
        departmentItem = (ListItemTextView) findViewById(R.id.liv_department);
        postItem = (ListItemTextView_UserDetail) findViewById(R.id.liv_post);
        superiorItem = (ListItemTextView) findViewById(R.id.liv_superior);
        enterpriseItem = (ListItemTextView) findViewById(R.id.liv_enterprise_name);
        chatButtonGroup = (LinearLayout) findViewById(R.id.ll_chat_button_group);
        favContactView = (ImageView) findViewById(R.id.favContact);
        friendButton = (Button) findViewById(R.id.button_friend);
        friendRequestContent = (TextView) findViewById(R.id.tv_friend_request_content);

        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_VOIP)){
        }

        if (myStaffInfo.getUserType().equals(UserType.STAFF)){
            if (FeatureConfigManager.getInstance().conferenceCallEnableAsStaff()){
            }
        }else {
            if (FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor()){
            }
        }

        // The later visibility updates for the post and superior rows check this same flag, so
        // those rows stay hidden while the flag is off.
        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE)){
            enterpriseItem.setVisibility(View.GONE);
            departmentItem.setVisibility(View.GONE);
            superiorItem.setVisibility(View.GONE);
            postItem.setVisibility(View.GONE);
        }

    }

    /**
     * 显示确认对话框
     *
     * @param context  上下文
     * @param msg      对话框内容
     * @param listener 确认对话框监听者
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showConfirmDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
        // The same listener serves both buttons, so callers tell them apart by the which argument.
        // Because cancelable is false, the dialog can only be closed through a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(io.rong.imkit.R.string.rc_confirm, listener)
                .setNegativeButton(io.rong.imkit.R.string.rc_cancel, listener)
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces the record's portrait with the value from generateDefaultAvatar and writes it back
     * before storing the record. The first call pushes a new IM cache entry, titled with the alias
     * if set and otherwise the name. Later calls go through updateCachedUserInfo, which compares
     * against the previous record, so that call must happen before this.staffInfo is overwritten
     * below. It ends by re-rendering through refreshView.
     */
    private void showStaffInfo(StaffInfo staffInfo) {
        findViewById(R.id.ll_user_basic_info).setVisibility(View.VISIBLE);
        portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        staffInfo.setPortraitUrl(portraitUrl);
        if (this.staffInfo == null) {
            Uri portraitUri = Uri.parse(portraitUrl);
            UserInfo cachedUser = new UserInfo(staffInfo.getUserId(),
                    TextUtils.isEmpty(staffInfo.getAlias()) ? staffInfo.getName() : staffInfo.getAlias(), portraitUri);

            IMTask.IMKitApi.refreshUserInfoCache(cachedUser);
        } else {
            updateCachedUserInfo(staffInfo);
        }
        this.staffInfo = staffInfo;
        userName = this.staffInfo.getName();
        alias = this.staffInfo.getAlias();
        portraitView.setAvatar(Uri.parse(portraitUrl));

        // The big-portrait click is bound only when the record has a portrait URL. The click
        // prefers the big URL and otherwise falls back to the normal one.
        if (!TextUtils.isEmpty(this.staffInfo.getPortraitUrl())) {
            portraitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserDetailActivity.this, UserBigPortraitActivity.class);
                    if (!TextUtils.isEmpty(UserDetailActivity.this.staffInfo.getPortraitBigUrl())) {
                        intent.putExtra(Const.PORTRAIT, UserDetailActivity.this.staffInfo.getPortraitBigUrl());
                    } else {
                        intent.putExtra(Const.PORTRAIT, UserDetailActivity.this.staffInfo.getPortraitUrl());
                    }
                    startActivity(intent);
                }
            });
        }
        refreshView();
    }

    /**
     * Builds an ACTION_CALL intent with a tel: URI. Without CALL_PHONE permission it does not
     * request the permission at runtime. Instead it shows a confirm dialog whose positive button
     * opens the app settings through SettingManagerUtil. The call is started only when the
     * permission is already granted.
     */
    private void callPhone(final String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));
        int checkPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            String message = getResources().getString(R.string.rc_permission_grant_needed) +
                    "（直接拨打电话）";
            showConfirmDialog(UserDetailActivity.this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        SettingManagerUtil.getInstance().jumpSetting(UserDetailActivity.this);
                    }
                }
            });
        } else {
            startActivity(intent);
        }
    }

    /**
     * True puts the button in accept-request mode: a small top margin, the agreed label, and the
     * request message shown from friendRelationship. False puts it in add-friend mode with a
     * larger margin. The click listener is rebound on every call, so its behaviour matches the
     * label just set.
     */
    private void updateFriendButton(boolean isFriendInvited) {
        friendButton.setVisibility(View.VISIBLE);
        if (isFriendInvited) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) friendButton.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_20);
            friendButton.setLayoutParams(params);
            friendButton.setText(R.string.rce_friends_request_agreed);
            findViewById(R.id.ll_friend_request_content).setVisibility(View.VISIBLE);
            friendRequestContent.setText(friendRelationship.getContent());
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) friendButton.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.rce_dimen_size_96);
            friendButton.setLayoutParams(params);
            friendButton.setText(R.string.rce_add_friends);
        }
        setFriendButtonListener(isFriendInvited);
    }

    /**
     * Compares id, name, alias and portrait URL. For alias and portrait, null and "" count as
     * equal. For example, a null alias versus "" is a match, while "Al" versus null is not. Id and
     * name use equals on staff1's values, so those must be non-null.
     */
    private boolean isSameStaff(StaffInfo staff1, StaffInfo staff2) {
        if (!staff1.getUserId().equals(staff2.getUserId())) {
            return false;
        }
        if (!staff1.getName().equals(staff2.getName())) {
            return false;
        }

        if (TextUtils.isEmpty(staff1.getAlias())) {
            if (!TextUtils.isEmpty(staff2.getAlias()))
                return false;
        } else {
            if (!staff1.getAlias().equals(staff2.getAlias())) {
                return false;
            }
        }

        if (TextUtils.isEmpty(staff1.getPortraitUrl())) {
            if (!TextUtils.isEmpty(staff2.getPortraitUrl())) {
                return false;
            }
        } else {
            if (!staff1.getPortraitUrl().equals(staff2.getPortraitUrl())) {
                return false;
            }
        }

        return true;
    }

    /**
     * The number is taken from the row's displayed detail at click time, not from staffInfo.
     * Whatever text the row holds is what gets dialed, and an empty row does nothing.
     */
    private void bindCallListener() {
        cellphoneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(cellphoneItem.getDetail())) {
                    callPhone(cellphoneItem.getDetail());
                }
            }
        });
    }

    /**
     * Renders a visitor's own page: no option menu, chat group or friend button. hideDetailFields
     * leaves the name and cellphone rows untouched, so only those two rows remain, filled from the
     * viewer's own record.
     */
    private void showSelfInfo(StaffInfo staffInfo) {
        actionBar.setOptionVisible(View.GONE);
        chatButtonGroup.setVisibility(View.GONE);
        friendButton.setVisibility(View.GONE);
        hideDetailFields();

        showNameText.setText(staffInfo.getName());
        nameItem.setDetail(staffInfo.getName());
        cellphoneItem.setDetail(staffInfo.getMobile());
        bindCallListener();
    }

    /**
     * An empty supervisor id hides the superior row and its divider at once. Otherwise the row's
     * visibility is decided when the lookup returns. The callback overrides only the success path,
     * so a failed lookup leaves the row as it was.
     */
    private void loadStaffInfo(String staffId) {
        if (TextUtils.isEmpty(staffId)) {
            updateSuperiorVisibility(false);
            return;
        }

        UserTask.getInstance().getStaffInfo(staffId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                handleStaffInfo((StaffInfo) result);
            }

            public void handleStaffInfo(StaffInfo staffInfo) {
                // The superior row and its divider are shown only when the looked-up staff has a
                // non-empty name and the org-structure feature is on.
                updateSuperiorVisibility(!TextUtils.isEmpty(staffInfo.getName())
                        && FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE));
                superiorItem.setDetail(staffInfo.getName());
            }
        });
    }

    /**
     * In invited mode with a network connection, a click accepts the stored request. Success marks
     * the relationship as friends and broadcasts FriendAcceptRequestEvent. A timeout sets the
     * status to TIME_OUT and switches the button to add-friend mode. Other errors only show a
     * toast. In add-friend mode the click opens the invite screen, passing any earlier request id
     * so it can be reused.
     */
    private void setFriendButtonListener(final boolean isFriendInvited) {
        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFriendInvited) {
                    if (!Utils.isNetWorkAvailable(UserDetailActivity.this)) {
                        Toast.makeText(UserDetailActivity.this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
                    } else {
                        FriendTask.getInstance().acceptRequest(friendRelationship.getRequestId(), new BooleanResultCallback() {
                            @Override
                            public void onTrueOnUiThread() {
                                Toast.makeText(UserDetailActivity.this, R.string.rce_request_friend_accepted, Toast.LENGTH_SHORT).show();
                                friendRelationship.setFriend(true);
                                RongContext.getInstance().getEventBus().post(new Event.FriendAcceptRequestEvent(userId));
                            }

                            @Override
                            public void onFalseOnUiThread(RceErrorCode code) {
                                RceLog.d(TAG, "Accept request failed "  + code);
                                if (code.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)){
                                    Toast.makeText(UserDetailActivity.this, getString(R.string.rce_friends_request_timeout), Toast.LENGTH_SHORT).show();
                                    friendRelationship.setStatus(FriendStatus.TIME_OUT);
                                    updateFriendButton(false);
                                }else {
                                    Toast.makeText(UserDetailActivity.this, getString(R.string.rce_operation_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } else {
                    Intent inviteIntent = new Intent(UserDetailActivity.this, InviteFriendActivity.class);
                    if (!TextUtils.isEmpty(friendRelationship.getRequestId())) {
                        inviteIntent.putExtra(Const.REQUEST_ID, friendRelationship.getRequestId());
                    }
                    inviteIntent.putExtra(Const.USER_ID, userId);
                    startActivity(inviteIntent);
                }
            }
        });
    }

    /**
     * The star icon is shown when the lookup returns a record and hidden when it returns null. The
     * callback defines no failure handling, so on failure the icon keeps its layout default.
     */
    private void loadStarContact() {
        UserTask.getInstance().getStarContact(userId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                handleStaffInfo((StaffInfo) result);
            }

            public void handleStaffInfo(StaffInfo staffInfo) {
                if (staffInfo != null) {
                    favContactView.setVisibility(View.VISIBLE);
                } else {
                    favContactView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Acts only when the ids match and isSameStaff reports a visible difference. It then rebuilds
     * the IM cache entry and posts StaffInfoUpdateEvent with the list POSITION extra, or -1 when
     * absent. It uses the portraitUrl field, which showStaffInfo has just set for the new record.
     * this.staffInfo must be non-null here.
     */
    private void updateCachedUserInfo(StaffInfo staffInfo) {
        if (this.staffInfo.getUserId().equals(staffInfo.getUserId()) && !isSameStaff(this.staffInfo, staffInfo)) {

            Uri portraitUri = Uri.parse(portraitUrl);
            UserInfo cachedUser = new UserInfo(staffInfo.getUserId(),
                    TextUtils.isEmpty(staffInfo.getAlias()) ? staffInfo.getName() : staffInfo.getAlias(), portraitUri);

            IMTask.IMKitApi.refreshUserInfoCache(cachedUser);
            RongContext.getInstance().getEventBus().post(
                    new Event.StaffInfoUpdateEvent(staffInfo, getIntent().getIntExtra(Const.POSITION, -1)));
        }
    }

    private void updateSuperiorVisibility(boolean visible) {
        superiorItem.setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_divider_superior).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * If the relationship carries an embedded staff record, that record is shown first without
     * waiting for the network, and the server result replaces it only if newer. A NOT_PERMITTED
     * error while nothing is shown yet builds a minimal record from the intent extras.
     */
    private void loadStaffInfoFromServer() {
        if (friendRelationship.getStaffInfo() != null) {
            showStaffInfo(friendRelationship.getStaffInfo());
        }
        UserTask.getInstance().getStaffInfoFromServer(userId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                handleStaffInfo((StaffInfo) result);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                if (RceErrorCode.NOT_PERMITTED.equals(errCode)) {
                    // Runs only when no record was displayed, so an embedded record already on
                    // screen is kept as is.
                    if (staffInfo == null) {
                        findViewById(R.id.ll_user_basic_info).setVisibility(View.VISIBLE);
                        userId = getIntent().getStringExtra(Const.USER_ID);
                        userName = getIntent().getStringExtra(Const.USER_NAME);
                        portraitUrl = getIntent().getStringExtra(Const.PORTRAIT);
                        // Without a PORTRAIT extra, a default avatar is generated from the name
                        // and id.
                        if (TextUtils.isEmpty(portraitUrl)) {
                            portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(userName, userId);
                        }
                        staffInfo = new StaffInfo();
                        staffInfo.setId(userId);
                        staffInfo.setName(userName);
                        staffInfo.setPortraitUrl(portraitUrl);
                        portraitView.setAvatar(Uri.parse(portraitUrl));
                        refreshView();
                    }
                }
            }

            // fullName and fullDutyName are updated from every non-null result, even one whose
            // version is not newer. A JSON error is printed and leaves both fields unchanged.
            public void handleStaffInfo(StaffInfo staffInfo) {
                if (staffInfo != null) {
                    if ( !TextUtils.isEmpty(staffInfo.getExtra())) {
                        String extra = staffInfo.getExtra();
                        try {
                            JSONObject extraJson = new JSONObject(extra);
                            if(extraJson.has("fullName")) {
                                fullName = extraJson.getString("fullName");
                            }
                            if(extraJson.has("fullDuty_name")) {
                                fullDutyName = extraJson.getString("fullDuty_name");
                            }
                            updateNameAndPost();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only a strictly newer version replaces the shown record. For example, with
                    // version 3 on screen a server result of version 3 is ignored, while version 4
                    // is shown.
                    if (UserDetailActivity.this.staffInfo == null || (UserDetailActivity.this.staffInfo != null &&
                            UserDetailActivity.this.staffInfo.getVersion() < staffInfo.getVersion())) {
                        showStaffInfo(staffInfo);
                    }
                }
            }
        });
    }

    /**
     * Sets the name row to fullName, or else to userName, which at this point still holds the last
     * shown record's name. The post detail is written only when fullDutyName is non-empty, so an
     * empty value leaves the old detail text in the row even though the row is hidden.
     */
    private void updateNameAndPost() {
        if (!TextUtils.isEmpty(fullName)) {
            nameItem.setDetail(fullName);
        } else {
            nameItem.setDetail(userName);
        }

        // The post row and its divider are shown or hidden together, based on whether fullDutyName
        // is empty and the org-structure feature is on.
        boolean showPost = !TextUtils.isEmpty(fullDutyName)
                && FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE);
        postItem.setVisibility(showPost ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_divider_post).setVisibility(showPost ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(fullDutyName)) {
            postItem.setDetail(fullDutyName);
        }
    }

    /**
     * The decision tree for a visitor viewer: their own page goes to showSelfInfo; a friend gets
     * the menu, chat and basic info; anyone else gets a possibly masked name, no details and the
     * friend button. For a staff viewer: reached from the friend list without being friends, there
     * is no menu, the friend button shows unless it is the viewer's own page, and visitor targets
     * get minimal info. Otherwise chat and menu follow the self, friend, executive and user-type
     * rules. Staff targets end in showDetailInfo.
     */
    private void refreshView() {

        if (UserType.VISITOR.equals(myStaffInfo.getUserType())) {
            if (userId.equals(myStaffInfo.getUserId())) {
                showSelfInfo(myStaffInfo);
                return;
            } else {
                if (friendRelationship.isFriend()) {
                    actionBar.setOptionVisible(View.VISIBLE); // 全信息的实名
                    chatButtonGroup.setVisibility(View.VISIBLE);
                    showVisitorBasicInfo();
                } else {

                    String name = staffInfo.getName();
                    if (!hideFullName) {
                        showNameText.setText(name);
                    } else {
                        // For example, with hideFullName set, "Alice" is shown as "Alic*".
                        String shortName = staffInfo.getName().substring(0, name.length() - 1) + "*";
                        showNameText.setText(shortName);
                    }
                    actionBar.setOptionVisible(View.GONE);

                    hideDetailInfo();
                    updateFriendButton(friendRelationship.getStatus() != null && friendRelationship.getStatus().equals(FriendStatus.INVITED));
                }
            }
        } else {
            boolean isFromSelf = userId.equals(myStaffInfo.getUserId()); // 来源于自己

            // Staff targets in this branch skip the early return and fall through to
            // showDetailInfo.
            if (fromFriend && !friendRelationship.isFriend()){  // 来源于朋友联系人列表 且不是好友
                actionBar.setOptionVisible(View.GONE);
                if (isFromSelf) {
                    friendButton.setVisibility(View.GONE);
                } else {
                    updateFriendButton(friendRelationship.getStatus() != null && friendRelationship.getStatus().equals(FriendStatus.INVITED));
                }
                if (UserType.VISITOR.equals(staffInfo.getUserType())) {
                    showVisitorMinimalInfo();
                    return;
                }

            } else {
                if (isFromSelf) {
                    chatButtonGroup.setVisibility(View.GONE);
                } else {
                    if (friendRelationship.isFriend()) {
                        actionBar.setOptionVisible(View.VISIBLE);
                        chatButtonGroup.setVisibility(View.VISIBLE);
                    } else {
                        if (UserType.STAFF.equals(staffInfo.getUserType())) {
                            actionBar.setOptionVisible(View.VISIBLE);
                            // The chat group is hidden only when a non-executive viewer opens an
                            // executive target. Executive viewers always get it, as does anyone
                            // opening a non-executive staff target.
                            if (myStaffInfo.isExecutive() || !staffInfo.isExecutive()) {
                                chatButtonGroup.setVisibility(View.VISIBLE);
                            } else {
                                chatButtonGroup.setVisibility(View.GONE);
                            }
                        } else {
                            actionBar.setOptionVisible(View.GONE);
                            updateFriendButton(friendRelationship.getStatus() != null && friendRelationship.getStatus().equals(FriendStatus.INVITED));
                        }
                    }
                }
                // Visitor targets return early, which skips the search check at the end of the
                // method, so the same check is repeated here.
                if (UserType.VISITOR.equals(staffInfo.getUserType())) {
                    showVisitorBasicInfo();
                    // 若是来源于搜索，不显示对话按钮
                    if (fromSearchSelect) {
                        chatButtonGroup.setVisibility(View.GONE);
                        actionBar.setOptionVisible(View.GONE);
                    }
                    return;
                }
            }

            showDetailInfo();
        }

        // 若是来源于搜索，不显示对话按钮
        if (fromSearchSelect) {
            chatButtonGroup.setVisibility(View.GONE);
            actionBar.setOptionVisible(View.GONE);

        }
    }

    /**
     * Shows the header as alias or userName, then re-parses the extra JSON exactly as
     * handleStaffInfo does, so the name and post rows are right even when that parse did not run.
     * The department click fetches the department path and opens the organization screen with a
     * crumb trail. The cellphone may be masked, the office phone and email rows appear only when
     * they have values, and the method finishes by starting the supervisor lookup.
     */
    private void showDetailInfo() {

        findViewById(R.id.detailInfo).setVisibility(View.VISIBLE);
        showNameText.setText(
                !TextUtils.isEmpty(alias)
                        ? alias
                        : userName);

        if (staffInfo != null) {
            if (!TextUtils.isEmpty(staffInfo.getExtra())) {
                String extra = staffInfo.getExtra();
                try {
                    JSONObject extraJson = new JSONObject(extra);
                    if (extraJson.has("fullName")) {
                        fullName = extraJson.getString("fullName");
                    }
                    if (extraJson.has("fullDuty_name")) {
                        fullDutyName = extraJson.getString("fullDuty_name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The post row is hidden when no duty name is known or the org-structure feature is
            // off, even though its divider is left as is.
            postItem.setVisibility(TextUtils.isEmpty(fullDutyName)
                    || !FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE)
                    ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(fullName)) {
                nameItem.setDetail(fullName);
            } else {
                nameItem.setDetail(userName);
            }
            if (!TextUtils.isEmpty(fullDutyName)) {
                postItem.setDetail(fullDutyName);
            }
        }

        // Falls back to the company name when the record has no department. The department divider
        // is hidden whenever the department name is empty, even when the company name is shown.
        if (!TextUtils.isEmpty(staffInfo.getDepartmentName())) {
            departmentItem.setDetail(staffInfo.getDepartmentName());
        } else if (companyInfo != null) {
            departmentItem.setDetail(companyInfo.getName());
        }
        departmentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrganizationTask.getInstance().getStaffDepartmentPath(userId, new SimpleResultCallback() {
                    @Override
                    public void onSuccessOnUiThread(Object result) {
                        handleDepartmentPath((List<DepartmentPathInfo>) result);
                    }

                    public void handleDepartmentPath(List<DepartmentPathInfo> departmentPath) {
                        ArrayList<CrumbView.CrumbNode> data = new ArrayList<>();
                        // The root crumb uses the enterprise row's title, which loadCompanyInfo
                        // sets to the company name when one is known, with an empty id. Department
                        // crumbs follow in the order the server returned them.
                        data.add(new CrumbView.CrumbNode(enterpriseItem.getTitle(), ""));
                        for (DepartmentPathInfo department : departmentPath) {
                            data.add(new CrumbView.CrumbNode(department.getDepartmentName(),
                                    department.getDepartmentId()));
                        }
                        Intent intent = new Intent(UserDetailActivity.this, OrganizationActivity.class);
                        intent.putParcelableArrayListExtra(Const.CRUMB_DATA, data);
                        startActivity(intent);
                    }
                });
            }
        });
        if (TextUtils.isEmpty(staffInfo.getDepartmentName())) {
            findViewById(R.id.view_divider_depart).setVisibility(View.GONE);
        }

        boolean showCellphone = !TextUtils.isEmpty(staffInfo.getMobile());
        boolean showPhone = !TextUtils.isEmpty(staffInfo.getTel());

        // The row and its divider share one visibility. The else branch below hides the divider
        // again for the empty case.
        cellphoneItem.setVisibility(showCellphone ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_divider_phone).setVisibility(showCellphone ? View.VISIBLE : View.GONE);
        if (showCellphone) {
            // When IAM.granted returns false for the target's executive flag and the friend state,
            // the number is replaced by a fixed mask and no call listener is bound here.
            if (!IAM.granted(staffInfo.isExecutive(), friendRelationship.isFriend())) {
                cellphoneItem.setDetail("***********");
            } else {
                bindCallListener();
                cellphoneItem.setDetail(staffInfo.getMobile());

            }
        } else {
            findViewById(R.id.view_divider_phone).setVisibility(View.GONE);
        }


        phoneItem.setVisibility(showPhone ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_divider_tel).setVisibility(showPhone ? View.VISIBLE : View.GONE);
        if (showPhone) {
            phoneItem.setDetail(staffInfo.getTel());
            phoneItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is read from staffInfo at click time and dashes are removed
                    // before dialing. For example, "010-1234-5678" is dialed as "01012345678".
                    String phone = staffInfo.getTel();
                    if (phone != null) {
                        phone = removeChar(phone, '-');
                        callPhone(phone);
                    }

                }
            });
        } else {
            findViewById(R.id.view_divider_tel).setVisibility(View.GONE);
        }

        emailItem.setVisibility(TextUtils.isEmpty(staffInfo.getEmail()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.view_divider_email).setVisibility(TextUtils.isEmpty(staffInfo.getEmail()) ? View.GONE : View.VISIBLE);
        emailItem.setDetail(staffInfo.getEmail());
        if (!TextUtils.isEmpty(staffInfo.getEmail())) {
            emailItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(staffInfo.getEmail())) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        String uriString = "mailto:" + staffInfo.getEmail();
                        intent.setData(Uri.parse(uriString));

                        // The mailto intent is started only if checkIntent reports a handler;
                        // otherwise a no-email-app toast is shown.
                        if (Utils.checkIntent(UserDetailActivity.this, intent)) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(UserDetailActivity.this, getResources().getString(R.string.rce_not_found_email), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            findViewById(R.id.view_divider_email).setVisibility(View.GONE);
        }

        // The supervisor lookup comes last, and its result adjusts the superior row later, on the
        // UI thread.
        loadStaffInfo(staffInfo.getSupervisorId());
    }

    /**
     * Keeps the detail container visible but hides every row except name and cellphone, and every
     * divider except the phone divider. Callers that need the phone divider hidden, like
     * showVisitorMinimalInfo, hide it themselves.
     */
    private void hideDetailFields() {
        findViewById(R.id.detailInfo).setVisibility(View.VISIBLE);
        // 隐藏分割线以及其他显示项
        enterpriseItem.setVisibility(View.GONE);
        phoneItem.setVisibility(View.GONE);
        emailItem.setVisibility(View.GONE);
        departmentItem.setVisibility(View.GONE);
        postItem.setVisibility(View.GONE);
        superiorItem.setVisibility(View.GONE);

        findViewById(R.id.view_divider_name).setVisibility(View.GONE);
        findViewById(R.id.view_divider_tel).setVisibility(View.GONE);
        findViewById(R.id.view_divider_email).setVisibility(View.GONE);
        findViewById(R.id.view_divider_depart).setVisibility(View.GONE);
        findViewById(R.id.view_divider_post).setVisibility(View.GONE);
        findViewById(R.id.view_divider_superior).setVisibility(View.GONE);
    }

    /**
     * Hides the whole detail block and the chat group together. It is used for non-friends seen by
     * a visitor, where only the header and friend button remain.
     */
    private void hideDetailInfo() {
        findViewById(R.id.detailInfo).setVisibility(View.GONE);
        chatButtonGroup.setVisibility(View.GONE);
    }

    /**
     * Leaves only the name and cellphone rows. The name row is overwritten only when fullName is
     * known; otherwise it keeps its earlier text. The cellphone is shown unmasked and is dialable.
     */
    private void showVisitorBasicInfo() {
        showNameText.setText(
                !TextUtils.isEmpty(alias)
                        ? alias
                        : userName);
        hideDetailFields();
        nameItem.setVisibility(View.VISIBLE);
        cellphoneItem.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(fullName)) {
            nameItem.setDetail(fullName);
        }
        cellphoneItem.setDetail(staffInfo.getMobile());
        bindCallListener();
    }

    /**
     * Shows only the header name: the name and cellphone rows and the phone divider are hidden on
     * top of hideDetailFields.
     */
    private void showVisitorMinimalInfo() {
        showNameText.setText(
                !TextUtils.isEmpty(alias)
                        ? alias
                        : userName);
        hideDetailFields();
        nameItem.setVisibility(View.GONE);
        cellphoneItem.setVisibility(View.GONE);
        findViewById(R.id.view_divider_phone).setVisibility(View.GONE);
    }

    /**
     * Stores the result even when it is null. The enterprise row title changes only for a
     * non-empty company name. If the result arrives after showDetailInfo has run, that method has
     * already made its department fallback choice.
     */
    private void loadCompanyInfo() {
        OrganizationTask.getInstance().getCompanyInfo(new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                handleCompanyInfo((CompanyInfo) result);
            }

            public void handleCompanyInfo(CompanyInfo companyInfo) {
                UserDetailActivity.this.companyInfo = companyInfo;
                if (UserDetailActivity.this.companyInfo != null) {
                    if (!TextUtils.isEmpty(UserDetailActivity.this.companyInfo.getName())) {
                        enterpriseItem.setTitle(UserDetailActivity.this.companyInfo.getName());
                    }
                }

            }
        });
    }

    /**
     * Builds a new string that skips every occurrence of c. For example, ("1-2-3", '-') returns
     * "123". s must be non-null; the only caller checks this first.
     */
    public String removeChar(String s, char c) {
        String r = "";
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c)
                r += s.charAt(i);
        }

        return r;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results go to super. OK results are handled only for SET_STAFF_INFO with data,
        // and they are not passed on to super.
        if (resultCode == RESULT_OK) {
            // SET_STAFF_INFO must match the request code used in onOptionClick.
            if (requestCode == IntentRequestCode.SET_STAFF_INFO && data != null) {
                String newAlias = data.getStringExtra(Const.ALIAS);
                boolean favContactChanged = data.getBooleanExtra(Const.FAV_CONTACT_CHANGED, false);
                alias = newAlias;
                // The header name follows the fallback chain alias, then userName, then the saved
                // displayName. For example, a cleared alias with userName "Bob" gives "Bob".
                String name = !TextUtils.isEmpty(alias)
                        ? alias
                        : (TextUtils.isEmpty(userName) ? displayName : userName);
                // Tells other screens about the alias change, with the list POSITION extra, or -1
                // when absent.
                RongContext
                        .getInstance()
                        .getEventBus()
                        .post(new Event.AliasChangedEvent(userId, alias, getIntent().getIntExtra(Const.POSITION, -1)));
                showNameText.setText(name);

                // The IM cache entry is rebuilt with the current portrait and the new name, so
                // chat views pick up the alias.
                Uri uri = Uri.parse(portraitUrl);
                UserInfo cachedUser = new UserInfo(userId, name, uri);
                IMTask.IMKitApi.refreshUserInfoCache(cachedUser);
                // The flag only reports that the star state changed, so the icon is toggled
                // locally instead of reloaded.
                if (favContactChanged) {
                    UserTask.getInstance().onStarContactChanged();
                    favContactView.setVisibility(favContactView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so that userId is already available during base-class
        // creation; onCreateActionBar reads it.
        userId = getIntent().getStringExtra(Const.USER_ID);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_user_detail);
        // Must precede initViews, which reads the viewer's user type.
        myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        initViews();

        fromFriend = getIntent().getBooleanExtra(Const.FROM_FRIEND, false);
        hideFullName = getIntent().getBooleanExtra(Const.HIDE_FULL_NAME, false);
        fromSearchSelect = getIntent().getBooleanExtra("from_search_select", false);

        // Restores the portrait and display name. A later showStaffInfo overwrites portraitUrl
        // with the freshly generated value.
        if (savedInstanceState != null) {
            portraitUrl = savedInstanceState.getString("PORTRAIT");  // prefer to use portrait string from saved instance state
            displayName = savedInstanceState.getString("DISPLAY_NAME");
        }

        loadStarContact();
        loadCompanyInfo();
        // The staff load waits for this callback, because everything downstream needs
        // friendRelationship. Only success is handled, so a failed lookup leaves the profile
        // unloaded.
        FriendTask.getInstance().getFriendRelationShip(userId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object result) {
                handleRelationship((FriendRelationship) result);
            }

            public void handleRelationship(FriendRelationship friendRelationship) {
                UserDetailActivity.this.friendRelationship = friendRelationship;

                // An empty userId skips the server load, so no record is ever shown.
                if (!TextUtils.isEmpty(userId)) {
                    loadStaffInfoFromServer();
                }
            }
        });

        // Registers the onEventMainThread handlers below; onDestroy unregisters them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;

        // On the viewer's own page the option menu for editing an alias is hidden.
        if (!TextUtils.isEmpty(userId) && userId.equals(IMTask.IMKitApi.getCurrentUserId())) {
            actionBar.setOptionVisible(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(Event.BackToConversationListEvent event) {
        this.finish();
    }

    /**
     * Reacts only to the user shown here, and relies on staffInfo already being set. The mobile
     * number is updated only when either side is a visitor. The request message and friend button
     * are then hidden, and refreshView re-renders the layout with the new friend state.
     */
    public void onEventMainThread(Event.FriendInfoEvent event) {
        FriendInfo newFriendInfo = event.getFriendInfo();
        if (userId.equals(newFriendInfo.getId())) {
            // 更新手机号
            if (UserType.VISITOR.equals(staffInfo.getUserType()) || UserType.VISITOR.equals(myStaffInfo.getUserType())){
                staffInfo.setMobile(newFriendInfo.getTel());
            }
            findViewById(R.id.ll_friend_request_content).setVisibility(View.GONE);
            friendButton.setVisibility(View.GONE);
            refreshView();
        }
    }

    /**
     * Opens profile settings with id, alias and name. The SET_STAFF_INFO request code ties the
     * result to the branch in onActivityResult.
     */
    @Override
    public void onOptionClick() {
        Intent intent = new Intent(this, SetUserProfileActivity.class);
        intent.putExtra(Const.USER_ID, userId);
        intent.putExtra(Const.USER_ALIAS, alias);
        intent.putExtra(Const.USER_NAME, userName);
        startActivityForResult(intent, IntentRequestCode.SET_STAFF_INFO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The portrait is saved only when known. The display name saved is the alias if set, else
        // userName, and onCreate restores both.
        if (portraitUrl != null) {
            outState.putString("PORTRAIT", portraitUrl);
        }
        outState.putString("DISPLAY_NAME", TextUtils.isEmpty(alias) ? userName : alias);
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts a private conversation titled with the alias if set, else userName, then finishes
     * this screen.
     */
    public void onTextChatClick(View view) {
        String name = userName;
        name = !TextUtils.isEmpty(alias)
                ? alias
                : name;
        IMTask.IMKitApi.startConversation(this, Conversation.ConversationType.PRIVATE, userId, name);
        finish();
    }
}
