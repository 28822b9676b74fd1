/*
 * Keeps the local SQLite copy of groups, group members and favourite groups in step with the
 * server and with the IM kit's caches. Public methods send REST calls through the dispatcher's
 * HTTP helper and, on success, write the result into the t_group, t_group_member, t_fav_group and
 * t_staff tables. Reads go to those tables on the dispatcher's work handler and fall back to the
 * server when nothing is cached. A message router registered in onInit reacts to incoming group
 * notifications: it refreshes or deletes local rows, rebuilds the nine-member composite portrait
 * and posts EventBus events. A small request cache, keyed by operation and group id, stops
 * duplicate refreshes and portrait builds while one is pending. onInit must run before any other
 * call, since it creates the observer list and installs the router and both group info providers.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupCommandMessage;
import cn.rongcloud.rce.lib.message.GroupJoinVerifyNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.CreateGroupResultInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupInviteInfo;
import cn.rongcloud.rce.lib.model.GroupJoinApprovalInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupMemberMuteInfo;
import cn.rongcloud.rce.lib.model.GroupNoticeInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalFavGroupListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGroupInviteInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGroupMemberListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGroupUnreadCountInfo;
import cn.rongcloud.rce.lib.model.internal.InternalUpdateResultInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.PortraitUtils;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import com.google.gson.Gson;

import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallSession;
import io.rong.common.SystemUtils;
import io.rong.eventbus.EventBus;
import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.cache.RongCache;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushNotificationMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance, so every field below is shared by all callers. These
 * fields are read and written from work-handler runnables and HTTP callbacks as well as from the
 * callers' own threads.
 */
public class GroupTask extends ITask {
    /**
     * 最多通过9个头像来拼接群头像
     */
    private static final int GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER = 9;
    /**
     * Edge length of the composite group portrait in dp. generateAndRefreshGroupPortrait converts
     * it to pixels with PortraitUtils.dip2px before requesting the image, so the pixel size grows
     * with screen density.
     */
    private static final int GROUP_PORTRAIT_SIZE = 75;

    /**
     * Name of the private SharedPreferences file used by saveGroupState and getGroupState, holding
     * one boolean per group id.
     */
    private static final String GROUP_STATE = "group_state";
    /**
     * REST paths relative to the HTTP helper's base. Entries with %s are filled by String.format
     * with the group id; GROUP_MEMBER and GROUP_UPDATE_ALIAS take a second %s for the member id.
     */
    private static final String GROUP_CREATE = "/groups";
    private static final String GROUP_INFO = "/groups/%s";
    private static final String GROUP_JOIN = "/groups/%s/join";
    private static final String GROUP_QUIT = "/groups/%s/quit";
    private static final String GROUP_UPDATE_PORTRAIT = "/groups/%s/portrait";
    private static final String GROUP_UPDATE_NAME = "/groups/%s/name";
    private static final String GROUP_TRANSFER_OWNER = "/groups/%s/transfer_manager";
    private static final String GROUP_DELETE = "/groups/%s";
    private static final String GROUP_MEMBER_LIST = "/groups/%s/members";
    private static final String GROUP_MEMBER = "/groups/%s/members/%s";
    private static final String GROUP_INVITE = "/groups/%s/invite"; // 加人
    private static final String GROUP_REMOVE_MEMBER = "/groups/%s/remove";
    /**
     * Paged listing template filled with %d, %d and %s, so offset and limit must be passed as
     * integers and type as any object.
     */
    private static final String GROUP_LIST = "/groups/mine?offset=%d&limit=%d&type=%s";


    private static final String GROUP_UPDATE_ALIAS = "/groups/%s/members/%s/alias";
    private static final String GROUP_GET_NOTICE = "/groups/%s/notice";
    private static final String GROUP_NOTICE_PUBLISH = "/groups/%s/notice/publish";
    private static final String GROUP_CLEAR_NOTICE = "/groups/%s/notice/delete";
    private static final String GROUP_UPDATE_PERMISSION = "/groups/%s/permission";
    private static final String GROUP_SET_ALL_MUTE_STATUS = "/groups/%s/gag/set_all_mute";
    private static final String GROUP_SET_MEMBER_MUTE_STATUS = "/groups/%s/gag/set_member_mute";
    /**
     * The three favourite-group endpoints share one path, and the HTTP verb selects the action:
     * GET lists, POST adds, and DELETE removes once /id is appended.
     */
    private static final String FAV_GROUP_LIST = "/favgroups";
    private static final String FAV_GROUP_DELETE = "/favgroups";
    private static final String FAV_GROUP_ADD = "/favgroups";
    private static final String GROUP_GET_RECEIVERS = "/groups/receivers";
    /**
     * Takes the group id and then the member id of the request. The action itself travels in the
     * approve_status body field, not in the path.
     */
    private static final String GROUP_PASS_APPROVAL = "/groups/%s/approve_receiver/%s";
    private static final String GROUP_JOIN_RECEIVER_UNREAD_COUNT = "/groups/receiver_unread";
    private static final String GROUP_CLEAR_APPROVAL_LIST = "/groups/clear_receiver";
    private static final String GROUP_CLEAR_APPROVE_UNREAD_COUNT = "/groups/clear_receiver_unread";

    /**
     * Key prefixes for groupRequestCache. Putting them in front of the group id keeps a group's
     * pending-refresh marker and its pending-portrait marker apart, so one does not block the
     * other.
     */
    private static final String updateGroupInfo     = "updateAndPostGroupInfo";
    private static final String generateGroupPortrait = "generateGroupPortrait";

    /**
     * Holds in-flight markers, created with capacity 20. updateAndPostGroupInfo stores a version
     * string under updateGroupInfo+id and replaceGroupPortrait stores one under
     * generateGroupPortrait+id. A present key means a request is pending, so new ones are skipped,
     * and each result callback removes its key when done.
     */
    private RongCache<String, String> groupRequestCache = new RongCache<>(20);
    /**
     * Set by onPrepareSyncData and null before the first sync. While it is null the visitor-only
     * saves of staff rows are skipped, because UserType.VISITOR.equals(null) is false.
     */
    private UserType curUserType;
    /**
     * Created in onInit, so add and remove only work after init. Observers are told of dismissals
     * on whatever thread delivers the message to the router. It is a plain ArrayList, so an
     * observer added twice is notified twice.
     */
    private List<GroupActionObserver> observerList;
    /**
     * Favourite-group version read from VersionHelper in onPrepareSyncData and sent with every
     * favourite list request. getFavGroupsFromServer stores the server's newer version in
     * VersionHelper, not in this field, so fetches triggered by the router keep sending the value
     * read at sync.
     */
    private long favGroupVersion;
    /**
     * Device-clock millis of the last successful connect. Mute notifications whose sentTime is
     * earlier still refresh local data but post no GroupMuteEvent. The value is 0 until
     * onConnectSuccess runs, so before that every mute message qualifies.
     */
    private long connectedTime = 0;

    /**
     * Private so that the holder class below is the only creator.
     */
    private GroupTask() {
    }

    /**
     * Returns the one instance. The holder class creates it on first use, and the JVM's
     * class-initialisation rules make that happen exactly once.
     */
    public static GroupTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Posted on the EventBus after a mute-related notification has been applied locally. It
     * carries the group id, the original notification and its send time. It is a non-static inner
     * class, so each event also holds a reference to the GroupTask instance.
     */
    public class GroupMuteEvent {
        private GroupNotifyMessage groupNotifyMessage;
        private long sentTime;
        private String groupId;

        public GroupMuteEvent(String groupId, GroupNotifyMessage groupNotifyMessage, long sentTime) {
            this.groupNotifyMessage = groupNotifyMessage;
            this.sentTime = sentTime;
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public GroupNotifyMessage getGroupNotifyMessage() {
            return groupNotifyMessage;
        }

        public long getSentTime() {
            return sentTime;
        }
    }

    /**
     * Values sent as approve_status by groupJoinApproveOperation.
     */
    public enum GroupApproveOperation {
        PASS(1),//通过
        REMOVE(5);//删除
        private int value;

        GroupApproveOperation(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants. Any integer not listed maps to PASS rather than
         * throwing, so valueOf(3) returns PASS.
         */
        public static GroupApproveOperation valueOf(int value) {
            for (GroupApproveOperation type : GroupApproveOperation.values()) {
                if (value == type.getValue()) return type;
            }
            return PASS;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Mirrors the t_group.is_verify column and the need_join_permit field sent by
     * updateGroupPermission.
     */
    public enum GroupJoinVerify {
        VERIFY_OFF(0),//不需要验证
        VERIFY_ON(1);//需要验证
        private int value;

        GroupJoinVerify(int value) {
            this.value = value;
        }

        /**
         * Unknown integers fall back to VERIFY_OFF, so any stored value other than 0 or 1 reads as
         * no verification.
         */
        public static GroupJoinVerify valueOf(int value) {
            for (GroupJoinVerify type : GroupJoinVerify.values()) {
                if (value == type.getValue()) return type;
            }
            return VERIFY_OFF;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Stored in t_group.is_mute and sent as mute_status by setAllMembersMuteStatus.
     */
    public enum GroupMuteStatus {
        MUTE_OFF(0),//禁言全体：关闭
        MUTE_ON(1);//禁言全体：开启
        private int value;

        GroupMuteStatus(int value) {
            this.value = value;
        }

        /**
         * Any integer other than 0 or 1 reads as MUTE_OFF.
         */
        public static GroupMuteStatus valueOf(int value) {
            for (GroupMuteStatus type : GroupMuteStatus.values()) {
                if (value == type.getValue()) return type;
            }
            return MUTE_OFF;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 用户在群中的禁言状态
     */
    public enum GroupMemberMuteStatus {
        /**
         * Values are stored in t_group_member.mute_status and used as the filter value in
         * searchMuteListStaffFromDb.
         */
        NORMAL(0),//正常闲聊
        MUTE_BLACKLIST(1),//被设置于禁言黑名单
        MUTE_WHITELIST(2);//被设置于禁言白名单
        private int value;


        GroupMemberMuteStatus(int value) {
            this.value = value;
        }

        /**
         * Unmatched integers map to NORMAL, so a member row holding an unknown mute_status is
         * treated as unrestricted.
         */
        public static GroupMemberMuteStatus valueOf(int value) {
            for (GroupMemberMuteStatus type : GroupMemberMuteStatus.values()) {
                if (value == type.getValue()) return type;
            }
            return NORMAL;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Stored in t_group.group_status. The numbers are not contiguous and 1 has no constant.
     */
    public enum GroupStatus {
        NORMAL(0),
        DISMISS(2);
        private int value;

        GroupStatus(int value) {
            this.value = value;
        }

        /**
         * Falls back to NORMAL, so a stored 1, or any other unlisted value, reads as a normal
         * group.
         */
        public static GroupStatus valueOf(int value) {
            for (GroupStatus type : GroupStatus.values()) {
                if (value == type.getValue()) return type;
            }
            return NORMAL;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 黑白名单类型标识
     */
    public enum MemberMuteStatusType {
        /**
         * Unlike the other enums here, this one has no valueOf(int) reverse lookup.
         */
        WHITE(0), // 白名单
        BLACK(1); // 黑名单
        int value;

        MemberMuteStatusType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Observer
     */
    public interface GroupActionObserver {
        /**
         * Called from the router for each ACTION_DISMISS notification before the group's local
         * rows are deleted, so an observer can still read the cached group while it runs.
         */
        void onDismissed(GroupNotifyMessage groupNotifyMessage);
    }

    /**
     * Throws NullPointerException if called before onInit, because observerList is only created
     * there.
     */
    public void addGroupActionObserver(GroupActionObserver observer) {
        observerList.add(observer);
    }

    public void removeGroupActionObserver(GroupActionObserver observer) {
        observerList.remove(observer);
    }

    @Override
    protected void onInit(Context context, EABConfig config, TaskDispatcher taskDispatcher) {
        super.onInit(context, config, taskDispatcher);

        observerList = new ArrayList<>();

        // Router for incoming IM messages. It matches on the content class, updates local state,
        // and returns true for all six group content types it knows, even when the action falls
        // into a default branch. It returns false for any other content.
        IMTask.getInstance().addMessageRouter(new IMTask.MessageRouter() {
            @Override
            public boolean onReceived(final Message message, int left) {
                boolean handled = false;
                if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage msg = (UpdateStatusMessage) message.getContent();
                    switch (msg.getCommandType()) {
                        case Fav_Group_Updated: // 收藏群更新
                            // Sends the version read at sync. The null callback means the result
                            // is only saved to the database.
                            getFavGroupsFromServer(favGroupVersion, null);
                            break;
                        case Staff_Updated: // 用户更新
                            // Only updates about the current user trigger work. Each cached group
                            // whose nine newest member rows include that user gets its portrait
                            // rebuilt. getAllGroupInfosFromDb also loads every group's member
                            // list, so this walks the whole cache.
                            if (!TextUtils.isEmpty(msg.getId()) && msg.getId().equals(RongIM.getInstance().getCurrentUserId())) {
                                // 遍历本地群列表，如果群缓头像包含这个用户，则重新拼接群头像
                                for (GroupInfo info : getAllGroupInfosFromDb()) {
                                    if (containsIn9GroupMemberIds(info.getId(), Collections.singletonList(msg.getId()))) {
                                        updateAndPostGroupInfo(info.getId(), null);
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    handled = true;
                } else if (message.getContent() instanceof GroupNotifyMessage) {
                    final GroupNotifyMessage msg = (GroupNotifyMessage) message.getContent();

                    RceLog.d(TAG, "rcv GroupNotifyMessage : " + message.getTargetId() + ", " + msg.getActionType());
                    switch (msg.getActionType()) {
                        case ACTION_CREATE:
                            // Refetches the favourite list with the sync-time version; the result
                            // and its new version are saved, not returned.
                            getFavGroupsFromServer(favGroupVersion, null);
                            break;

                        case ACTION_DISMISS:
                            // Any active call is hung up first, whether or not it belongs to this
                            // group.
                            hangUpWhenQuitGroup();
                            for (GroupActionObserver observer : observerList) {
                                observer.onDismissed(msg);
                            }
                            // Only when the current user is the operator are the conversation and
                            // its messages removed locally. When someone else dismissed the group,
                            // the conversation stays.
                            if (CacheTask.getInstance().getUserId().equals(msg.getOperatorId())) {
                                IMTask.IMKitApi.removeConversation(message.getConversationType(), message.getTargetId(), null);
                                IMTask.IMKitApi.clearMessages(message.getConversationType(), message.getTargetId(), null);
                            }
                            // The favourite, group and member rows are deleted only after the
                            // observers have run.
                            removeFavGroupFromDb(message.getTargetId());
                            removeGroupFromDb(message.getTargetId());
                            clearGroupMemberFromDb(message.getTargetId());
                            break;

                        case ACTION_RENAME: // 群改名只修改内存数据，不更新本地数据库
                            updateAndPostGroupName(message.getTargetId(), msg.getData());
                            break;

                        case ACTION_UPDATE_GROUP_MANAGER:
                            // Refetches the whole group; the callback rewrites manager_id and
                            // posts a GroupInfoUpdateEvent.
                            getGroupManagerFromServer(msg.getGroupId());
                            break;

                        case  ACTION_NOTICE_DELETE:
                            // Stores a JSON null notice, so getGroupNoticeFromDb returns null for
                            // this group afterwards.
                            clearGroupNoticeToDB(msg.getGroupId());
                            break;

                        case ACTION_MUTE_REMOVE:
                        case ACTION_MUTE_ADD: {
                            // The change is acted on only when the current user is the operator or
                            // one of the targets. For any other member nothing happens, not even
                            // the member refresh.
                            boolean isNeedShow = false;
                            if (msg.getOperatorId().equals
                                    (IMTask.IMKitApi.getCurrentUserId
                                            ())) {
                                isNeedShow = true;
                            } else if (msg.getTargetUserIds().contains
                                    (IMTask
                                            .IMKitApi
                                            .getCurrentUserId())) {
                                isNeedShow = true;
                            }
                            if (isNeedShow) {
                                // Members are refetched first, so t_group_member.mute_status is
                                // current when GroupMuteEvent listeners read it. If the refetch
                                // fails, no event is posted.
                                getGroupMembersFromServer(message.getTargetId(), new Callback<List<GroupMemberInfo>>() {
                                    @Override
                                    public void onSuccess(List<GroupMemberInfo> groupMeberInfoList) {
                                        // Messages sent before the last connect refresh data but
                                        // post no event.
                                        if (message.getSentTime() >= connectedTime) {
                                            GroupMuteEvent ge = new GroupMuteEvent(message.getTargetId(), msg, message.getSentTime());
                                            EventBus.getDefault().post(ge);
                                        }
                                    }

                                    @Override
                                    public void onFail(RceErrorCode errorCode) {

                                    }
                                });
                            }
                            break;
                        }
                        case ACTION_MUTE_OPEN:
                        case ACTION_MUTE_CLOSE:
                            // A whole-group mute toggle changes the group row (is_mute), not
                            // member rows, so the group is refetched and the event is posted only
                            // after that save.
                            getGroupInfoFromServer(message.getTargetId(), null, new Callback<GroupInfo>() {
                                @Override
                                public void onSuccess(GroupInfo groupInfo) {
                                    if (message.getSentTime() >= connectedTime) {
                                        GroupMuteEvent ge = new GroupMuteEvent(message.getTargetId(), msg, message.getSentTime());
                                        EventBus.getDefault().post(ge);
                                    }
                                }

                                @Override
                                public void onFail(RceErrorCode errorCode) {
                                    // On failure no event is posted and the cached is_mute keeps
                                    // its old value.
                                    RceLog.e(TAG, "action : " + msg.getActionType() + " get group info failed");
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    handled = true;
                } else if (message.getContent() instanceof GroupMemberChangedNotifyMessage) {
                    GroupMemberChangedNotifyMessage msg = (GroupMemberChangedNotifyMessage) message.getContent();

                    RceLog.d(TAG, "rcv GroupMemberChangedNotifyMessage : "
                            + message.getTargetId() + ", " + msg.getActionType());

                    // True when the current user is among the affected ids. It decides the kick
                    // and quit branches below.
                    boolean isMe = msg.getTargetUserIds().contains(IMTask.IMKitApi.getCurrentUserId());
                    switch (msg.getActionType()) {
                        case ACTION_INVITE:
                            // Uses the cached member count from before the refresh. With 5 rows
                            // the whole group is refreshed and the portrait rebuilt; with 9 or
                            // more only the group row is refetched, sending the stored version,
                            // and the portrait is left as is.
                            if (getGroupMemberCount(message.getTargetId()) < GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER) {
                                updateAndPostGroupInfo(message.getTargetId(), null);
                            } else {
                                // Version 0 is sent when the group has no cached row.
                                int version = getGroupVersion(message.getTargetId());
                                Map<String, String> params = new HashMap<>();
                                params.put("version", version + "");
                                getGroupInfoFromServer(message.getTargetId(), params, null); // 只更新版本号,不拼接群头像
                            }
                            break;
                        case ACTION_KICK:
                            // If the current user was removed, any call is hung up and the group
                            // leaves the favourites, but the group row itself is kept here.
                            if (isMe) {
                                hangUpWhenQuitGroup();
                                removeFavGroupFromDb(message.getTargetId());
                            }

                            // Checked before the member rows are deleted. Afterwards the removed
                            // ids are no longer in t_group_member, and the check would always be
                            // false.
                            if (containsIn9GroupMemberIds(message.getTargetId(), msg.getTargetUserIds
                                    ())) {
                                updateAndPostGroupInfo(message.getTargetId(), null);
                            }
                            removeGroupMemberFromDb(msg.getGroupId(), msg.getTargetUserIds());
                            break;
                        case ACTION_QUIT:
                            if (isMe) {
                                hangUpWhenQuitGroup();
                                // The current user left. The code clears history, drops the
                                // conversation, asks ConversationTask to set the mute off, resets
                                // the local notification status to NOTIFY once that callback
                                // reports true on the UI thread, then deletes the cached group
                                // row.
                                IMTask.IMKitApi.clearMessages(message.getConversationType(), msg.getGroupId(), null);
                                IMTask.IMKitApi.removeConversation(message.getConversationType(), msg.getGroupId(), null);
                                ConversationTask.getInstance().setConversationMuteStatus(
                                        message.getConversationType(),
                                        message.getTargetId(),
                                        false, new BooleanResultCallback() {
                                            @Override
                                            public void onTrueOnUiThread() {
                                                IMTask.IMKitApi.setConversationNotificationStatus(
                                                        message.getConversationType(),
                                                        message.getTargetId(),
                                                        Conversation
                                                                .ConversationNotificationStatus
                                                                .NOTIFY,
                                                        null);
                                            }
                                        });
                                removeGroupFromDb(msg.getGroupId());
                                // This break inside the if skips the member-row handling below, so
                                // when the current user quits, the group's member rows stay in
                                // t_group_member.
                                break;
                            }

                            // Another member quit. The portrait is rebuilt only when a leaver was
                            // among the nine newest rows, and this check again runs before the
                            // rows are deleted.
                            if (containsIn9GroupMemberIds(message.getTargetId(), msg.getTargetUserIds())) {
                                updateAndPostGroupInfo(message.getTargetId(), null);
                            }

                            removeGroupMemberFromDb(msg.getGroupId(), msg.getTargetUserIds());
                            break;
                        default:
                            break;
                    }

                    handled = true;
                } else if (message.getContent() instanceof GroupCommandMessage) {
                    GroupCommandMessage msg = (GroupCommandMessage) message.getContent();
                    switch (msg.getActionType()) {
                        case ACTION_UPDATE_PORTRAIT:
                            // Rereads the group from the server and pushes its portrait URL into
                            // the IM cache without building any composite image.
                            updateAndPostGroupPortrait(message.getTargetId());
                            break;

                        case ACTION_OPEN_JOIN_PERMIT: {
                            // 需从服务器获取群组最新的版本号
                            getGroupInfoFromServer(message.getTargetId(), null, null);

                            break;
                        }
                        case ACTION_CLOSE_JOIN_PERMIT: {
                            // 需从服务器获取群组最新的版本号
                            getGroupInfoFromServer(message.getTargetId(), null, null);

                            break;
                        }
                        default:
                            break;
                    }
                    handled = true;
                } else if (message.getContent() instanceof GroupNoticeMessage) {
                    GroupNoticeMessage msg = (GroupNoticeMessage) message.getContent();
                    switch (msg.getActionType()) {
                        case ACTION_PUBLISH:
                            // The notice is refetched and stored in every case. The local
                            // notification below is raised only while the app is in the
                            // background.
                            getGroupNotice(msg.getGroupId(), null);
                            if(SystemUtils.isInBackground(context) ){

                                // The label is looked up by resource name in the app's own package
                                // at runtime, so the app must define a string named
                                // rce_group_notice. Otherwise getIdentifier returns 0 and
                                // getString throws Resources.NotFoundException.
                                String groupNoticeName = context.getResources().getString(context.getResources().getIdentifier
                                        (
                                                "rce_group_notice",
                                                "string", context.getPackageName()));

                                String content = msg.getContent();

                                // Builds a local notification by hand, addressed to the group
                                // conversation and the original sender, and hands it to
                                // RongPushClient.sendNotification.
                                PushNotificationMessage pushNotificationMessage = new
                                        PushNotificationMessage();
                                pushNotificationMessage.setPushContent(context.getString(R.string.rc_message_content_mentioned) + msg.getOperatorName() + " : " + groupNoticeName + " : " + content);//消息内容，通知栏上信息
                                pushNotificationMessage.setConversationType(RongPushClient.ConversationType.setValue(message.getConversationType().getValue()));
                                pushNotificationMessage.setTargetId(message.getTargetId());
                                pushNotificationMessage.setSenderId(message.getSenderUserId());
                                pushNotificationMessage.setTargetUserName(msg.getGroupName());//发送推送消息端的名字，可以是用户，或是群，或是讨论组
                                pushNotificationMessage.setObjectName(message.getObjectName());
                                pushNotificationMessage.setPushFlag("false");
                                RongPushClient.sendNotification(context, pushNotificationMessage);
                            }

                            break;
                        default:
                            break;
                    }
                    handled = true;
                } else if (message.getContent() instanceof GroupJoinVerifyNotifyMessage) {
                    GroupJoinVerifyNotifyMessage msg = (GroupJoinVerifyNotifyMessage) message.getContent();
                    // Only CLEAR_UNREAD is acted on. Every other action of this type is consumed
                    // silently, because handled is still set to true.
                    if (msg.getActionType() == GroupJoinVerifyNotifyMessage.GroupReceiverActionType.CLEAR_UNREAD) {
                        EventBus.getDefault().post(new Event.ClearApprovalUnreadCount());
                    }
                    handled = true;
                }

                return handled;
            }
        });

        // Supplies group names and portraits to the IM kit. getGroupInfo always returns null
        // immediately and fills the kit's cache later through refreshGroupInfoCache, once the
        // group has been read from the database or the server.
        RongIM.GroupInfoProvider groupInfoProvider = new RongIM.GroupInfoProvider() {
            @Override
            public io.rong.imlib.model.Group getGroupInfo(final String groupId) {
                GroupTask.getInstance().getGroupInfo(groupId, new Callback<GroupInfo>() {
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        RceLog.e(TAG, "GroupInfoProvider : " + errorCode);
                    }

                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        // There are three outcomes. An existing portrait is pushed as is. No
                        // portrait and no members gives an empty Uri. No portrait with members
                        // starts a composite build, and that build refreshes the cache itself when
                        // done.
                        boolean existPortrait = isGroupPortraitExist(groupInfo.getPortraitUrl());
                        RceLog.i(TAG, "groupInfoProvider: " + groupId + ", url = " + groupInfo.getPortraitUrl() + ", exist = " + existPortrait);
                        if (!existPortrait) {
                            if (groupInfo.getMembers() == null
                                    || groupInfo.getMembers().size() == 0) {
                                // 群成员为空时使用默认头像
                                io.rong.imlib.model.Group temp = new io.rong.imlib.model.Group(groupId, groupInfo.getName(), Uri.parse(""));
                                IMTask.IMKitApi.refreshGroupInfoCache(temp);
                            } else {
                                replaceGroupPortrait(groupInfo);
                            }
                        } else {
                            io.rong.imlib.model.Group temp = new io.rong.imlib.model.Group(groupId, groupInfo.getName(), Uri.parse(groupInfo.getPortraitUrl()));
                            IMTask.IMKitApi.refreshGroupInfoCache(temp);
                        }


                    }
                });

                return null;
            }
        };

        RongIM.setGroupInfoProvider(groupInfoProvider, true);

        RongIM.setGroupUserInfoProvider(new RongIM.GroupUserInfoProvider() {

            @Override
            public GroupUserInfo getGroupUserInfo(String groupId, String userId) {
                // Empty ids fail fast with a RuntimeException on the calling thread instead of
                // returning null.
                if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
                    throw new RuntimeException("groupId or userId can't be null");

                }

                RceLog.i(TAG, "getGroupUserInfo: " + groupId + ", user = " + userId);

                // Read synchronously from the database before the staff lookup.
                // getGroupMemberFromDb never returns null, so the nickname lookup below still
                // works when the member has no row; it then finds no nickname.
                final GroupMemberInfo groupMemberInfo = getGroupMemberFromDb(groupId, userId);
                UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo info) {
                        // Display name priority: the staff's personal alias, then the member's
                        // group nickname, then the staff name, then the raw user id.
                        String name = "";
                        if (!TextUtils.isEmpty(info.getAlias())) {
                            name = info.getAlias();
                        } else {
                            if (!TextUtils.isEmpty(groupMemberInfo.getNickName())) {
                                name = groupMemberInfo.getNickName();
                            } else if (!TextUtils.isEmpty(info.getName())) {
                                name = info.getName();
                            } else {
                                name = info.getUserId();
                            }
                        }

                        GroupUserInfo groupUserInfo = new GroupUserInfo(groupId, userId, name);

                        IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
                    }
                });

                // Returns null at once. The name arrives later through refreshGroupUserInfoCache,
                // after the staff lookup completes.
                return null;
            }
        }, true);

    }

    @Override
    public int onSyncDataCount(UserType curUserType) {
        return 1;
    }

    @Override
    protected void onPrepareSyncData(UserType curUserType, final SyncDataResultCallback callback) {
        this.curUserType = curUserType;
        favGroupVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAV_GROUP);
        getFavGroupsFromServer(favGroupVersion, new Callback<List<FavGroupInfo>>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.w(TAG, "FavGroups : " + errorCode);
                taskDispatcher.handleSyncResult(callback, GroupTask.this, favGroupVersion, errorCode);
            }

            @Override
            public void onSuccess(List<FavGroupInfo> data) {
                // Stays -1 when the server returned no list. In that case no group details are
                // fetched, but the sync is still reported as SUCCESS.
                int favGroupSize = -1;
                if (data != null) {
                    favGroupSize = data.size();
                    RceLog.d(TAG, "getFavGroups : favGroupSize = " + favGroupSize);

                    for (FavGroupInfo info : data) {
                        getGroupInfoFromServer(info.getId(), null, null);
                    }
                }

                taskDispatcher.handleSyncResult(callback, GroupTask.this, favGroupVersion, RceErrorCode.SUCCESS);
            }
        });

        // Called right after the favourite request is sent, not from its callback, so both sets of
        // requests run in parallel.
        syncLocalGroupInfo();
    }

    @Override
    protected void onConnectSuccess(String userId) {
        // Taken from the device clock and compared with message sentTime in the router's mute
        // branches.
        connectedTime = System.currentTimeMillis();
    }

    /**
     * Deletes every member row of the group in one transaction. The router uses it when a group is
     * dismissed.
     */
    private void clearGroupMemberFromDb(String groupId) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "DELETE FROM t_group_member where group_id = ?";
        SQLiteStatement stmt = db.compileStatement(sql);

        stmt.bindString(1, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Writes only manager_id. The row must already exist, because an UPDATE on a missing uid
     * changes nothing.
     */
    private void updateGroupManagerToDb(String groupId, String managerId) {

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group SET manager_id = ?  where uid = ? ";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, managerId);
        stmt.bindString(2, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 清除本地数据库中的群公告
     */
    private void clearGroupNoticeToDB(String groupId) {
         // Passing null makes Gson write the literal text null, and getGroupNoticeFromDb parses
         // that back to a null notice.
         updateGroupNoticeToDb( groupId,null);

    }


    //更改群组通知
    private void updateGroupNoticeToDb(String groupId, GroupNoticeInfo groupNoticeInfo) {
        // Stores the whole GroupNoticeInfo as a JSON string in t_group.notice. saveGroupInfoToDb
        // writes the same column from the server's notice field, so the stored text is whatever
        // the last writer put there.
        Gson gson = new Gson();

        String noticeJsonString = gson.toJson(groupNoticeInfo);
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group SET notice = ?  where uid = ? ";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, noticeJsonString);
        stmt.bindString(2, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }



    /**
     * Local-only rename. The public overload below calls it from its success callback.
     */
    private void updateGroupName(String groupId, String name) {

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group SET name = ?  where uid = ? ";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, name);
        stmt.bindString(2, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Sets one member's group nickname (galias). Clearing writes an empty string here, not NULL.
     */
    private void updateGroupAlias(String alias, String groupId, String userId) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group_member SET galias = ?  where group_id = ? and staff_id = ?";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, alias);
        stmt.bindString(2, groupId);
        stmt.bindString(3, userId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Writes the portrait URL together with the server's new version, so later version-based
     * refreshes start from that version.
     */
    private void updateGroupPortrait(String groupId, String portraitUrl, int version) {

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group SET portrait_url = ?, version = ?  where uid = ? ";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, portraitUrl);
        stmt.bindLong(2, version);
        stmt.bindString(3, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Points the cached group at a locally built portrait file. Empty URLs are ignored with a
     * warning, and the version column is left unchanged.
     */
    public void updateLocalGroupPortrait(String groupId, String portraitUrl) {
        if (TextUtils.isEmpty(portraitUrl)) {
            RceLog.w(TAG, "updateLocalGroupPortrait null");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group SET portrait_url = ? where uid = ? ";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, portraitUrl);
        stmt.bindString(2, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Sends the new portrait URL. The caller's callback is told of success before the local row
     * and its version are updated.
     */
    public void updateGroupPortrait(final String id, final String
            portraitUrl, final BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_PORTRAIT, id);
        Map<String, Object> params = new HashMap<>();
        params.put("portrait_url", portraitUrl);

        taskDispatcher.getHttpClientHelper().put(path, params, new
                HttpClientHelper.Callback<InternalUpdateResultInfo>() {
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }

                    @Override
                    public void onSuccess(InternalUpdateResultInfo result) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }

                        updateGroupPortrait(id, portraitUrl, result.getVersion());

                    }
                });

    }

    /**
     * PUTs the new name. The callback fires before the local row is renamed, and on failure
     * nothing is written locally.
     */
    public void updateGroupName(final String groupId, final String name,
                                final BooleanResultCallback callback
    ) {

        String path = String.format(GROUP_UPDATE_NAME, groupId);


        Map<String, Object> params = new HashMap<>();
        params.put("name", name);

        taskDispatcher.getHttpClientHelper().put(path, params, new
                HttpClientHelper.Callback<GsonBaseInfo
                        >() {
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }

                    @Override
                    public void onSuccess(GsonBaseInfo info) {

                        if (callback != null) {
                            callback.onSuccess(true);


                        }
                        updateGroupName( groupId,  name
                        );

                    }
                });
    }

    /**
     * Adds the groups to the favourites on the server. On success it inserts only their ids into
     * t_fav_group and then reports.
     */
    public void addFavGroup(final List<String> groupIds, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", groupIds);

        taskDispatcher.getHttpClientHelper().post(FAV_GROUP_ADD, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo result) {
                addFavGroupToDb(groupIds);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Invites members, then refetches the group. The refetch lets the reply say whether joining
     * needs approval, and lets the portrait be rebuilt when the membership change affects it.
     */
    public void addMemberToGroup(final String groupId, final List<String> memberIds, final
    SimpleResultCallback<GroupInviteInfo> callback) {
        final String path = String.format(GROUP_INVITE, groupId);
        Map<String, Object> params = new HashMap<>();
        params.put("ids", memberIds);

        RceLog.d(TAG, "addMemberToGroup groupId = " + groupId);

        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<InternalGroupInviteInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.d(TAG, "addMemberToGroup fail  memberIds =" + memberIds.toString()
                        + " errorCode = " + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(final InternalGroupInviteInfo gsonGroupInviteInfo) {
                RceLog.d(TAG, "addMemberToGroup onSuccess  memberIds =" + memberIds.toString());
                getGroupInfoFromServer(groupId, null, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        GroupInviteInfo inviteInfo = new GroupInviteInfo();
                        // Any non-zero value from the server means join approval is needed.
                        inviteInfo.setNeedJoinPermit(gsonGroupInviteInfo.getNeedJoniPermit() != 0);
                        if (callback != null) {
                            callback.onSuccess(inviteInfo);
                        }

                        // Portrait rule: rebuild when either the new or the old count is below
                        // nine. Example: 7 members plus 3 invited gives 10 and 7, so rebuild; 12
                        // plus 2 gives 14 and 12, so skip.
                        int memCount = groupInfo.getMembers().size();
                        int oldMemCount = groupInfo.getMembers().size() - memberIds.size();
                        if (memCount < GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER || oldMemCount < GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER) {
                            updateAndPostGroupInfo(groupId, groupInfo);
                        }

                    }

                    // A failed refetch is reported as a failure even though the invite itself
                    // succeeded on the server.
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        RceLog.d(TAG, "addMemberToGroup onFail. errorCode:" + errorCode);
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                });
            }
        });

    }

    /**
     * Clears every pending join request on the server. The request list is not cached locally, so
     * nothing else changes.
     */
    public void clearAllApprovalList(final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().post(GROUP_CLEAR_APPROVAL_LIST, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Resets the server-side unread counter for join requests. No local state is touched.
     */
    public void clearApprovalUnreadCount(final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().post(GROUP_CLEAR_APPROVE_UNREAD_COUNT, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Creates a custom group, sending GroupType.CUSTOM's ordinal as type. On success the new id is
     * reported at once, while the group info and member list are fetched and cached in the
     * background.
     */
    public void createGroup(String name, String portraitUrl, List<String> ids, final SimpleResultCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("portrait_url", portraitUrl);
        params.put("member_ids", ids);
        params.put("type", GroupInfo.GroupType.CUSTOM.ordinal());

        taskDispatcher.getHttpClientHelper().post(GROUP_CREATE, params,
                new HttpClientHelper.Callback<CreateGroupResultInfo>() {
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }

                    @Override
                    public void onSuccess(CreateGroupResultInfo result) {
                        String groupId = result.getId();
                        getGroupInfoFromServer(groupId, null, null);
                        getGroupMembersFromServer(groupId, null);
                        if (callback != null) {
                            callback.onSuccess(groupId);
                        }
                    }
                });
    }

    /**
     * Removes one favourite using the favourites base path plus /id. The local row is deleted
     * after the callback has been told.
     */
    public void deleteFavGroup(final String favGroupId, final BooleanResultCallback callback) {
        String path = FAV_GROUP_DELETE + "/" + favGroupId;
        taskDispatcher.getHttpClientHelper().delete(path, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                removeFavGroupFromDb(favGroupId);
            }
        });

    }

    /**
     * Deletes the group on the server, then drops its favourite and group rows. Member rows are
     * not touched here.
     */
    public void deleteGroup(final String groupId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_DELETE, groupId);
        taskDispatcher.getHttpClientHelper().delete(path, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo info) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                removeFavGroupFromDb(groupId);
                removeGroupFromDb(groupId);
            }
        });
    }

    /**
     * 生成群头像并刷新群缓存信息
     */
    public void generateAndRefreshGroupPortrait(String groupId, final SimpleResultCallback<Uri> callback) {
        // Reads the group from the cache or the server first, because the build needs the member
        // list.
        getGroupInfo(groupId, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                generateAndRefreshGroupPortrait(groupInfo, callback);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Builds the composite portrait from up to nine members, stores the file URI as the group's
     * portrait_url, reports it, and refreshes the IM kit's group cache. Groups without members
     * fail with GROUP_MEMBER_NOT_FOUND.
     */
    public void generateAndRefreshGroupPortrait(final GroupInfo groupInfo, final SimpleResultCallback<Uri> callback) {
        RceLog.i(TAG, "generateAndRefreshGroupPortrait :" + groupInfo.getId());
        if (groupInfo.getMembers() == null || groupInfo.getMembers().size() == 0) {
            // 没有成员列表时不刷新群头像
            if (callback != null) {
                callback.onFail(RceErrorCode.GROUP_MEMBER_NOT_FOUND);
            }
            RceLog.e(TAG, "group member empty : " + groupInfo.getId());
            return;
        }

        final List<UserInfo> temList = new ArrayList<>();

        // Reverses the caller's member list in place, so groupInfo keeps the reversed order
        // afterwards. Lists read from the database come in descending create_dt order, so after
        // reversal the nine rows with the smallest create_dt come first.
        Collections.reverse(groupInfo.getMembers());

        int position = 0;
        for (GroupMemberInfo groupMemberInfo : groupInfo.getMembers()) {
            // position is compared before it is incremented, so indexes 0 to 8 are taken and the
            // tenth member ends the loop.
            if (position++ < GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER) {
                // An empty portrait URL becomes a null Uri, passed on to assembleAvatar unchanged.
                Uri uri = TextUtils.isEmpty(groupMemberInfo.getPortraitUrl()) ? null : Uri.parse(groupMemberInfo.getPortraitUrl());
                UserInfo userInfo = new UserInfo(groupMemberInfo.getMemberId(), groupMemberInfo.getName(), uri);
                temList.add(userInfo);
            } else {
                break;
            }
        }

        // 群头像大小 75dp
        PortraitUtils.getInstance().assembleAvatar(groupInfo.getId(), PortraitUtils.dip2px(context, GROUP_PORTRAIT_SIZE), new PortraitUtils.CreatePortraitCallback() {

            @Override
            public void onCreated(Bitmap bt, File file) {

                // The file URI is saved locally before the callback, so cache reads made from the
                // callback already return the new portrait.
                Uri fileUri = Uri.fromFile(file);
                updateLocalGroupPortrait(groupInfo.getId(), fileUri.toString());

                if (callback != null) {
                    callback.onSuccess(fileUri);
                }

                io.rong.imlib.model.Group temp = new Group(groupInfo.getId(), groupInfo.getName(), fileUri);
                IMTask.IMKitApi.refreshGroupInfoCache(temp);

                RceLog.d(TAG, "assembleAvatar : " + file);
            }

            @Override
            public void onError() {

                RceLog.e(TAG, "assembleAvatar error");

                if (callback != null) {
                    // Any build failure is reported as NETWORK_ERROR.
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }
        }, temList);
    }

    /**
     * Reads every cached group with SELECT *, runs one member query per group, and maps the enum
     * columns through their lenient valueOf lookups.
     */
    public List<GroupInfo> getAllGroupInfosFromDb() {
        List<GroupInfo> list = new ArrayList<>();

        String query = "SELECT * FROM t_group";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            groupInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            groupInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            groupInfo.setType(GroupInfo.GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
            groupInfo.setDepartId(cursor.getString(cursor.getColumnIndex("depart_id")));
            groupInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            groupInfo.setCreatorId(cursor.getString(cursor.getColumnIndex("creator_id")));
            groupInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
            groupInfo.setVcharP3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            groupInfo.setNotice(cursor.getString(cursor.getColumnIndex("notice")));
            groupInfo.setMemberCnt(cursor.getInt(cursor.getColumnIndex("member_count")));
            groupInfo.setMaxCnt(cursor.getInt(cursor.getColumnIndex("max_count")));
            int statusInDb = cursor.getInt(cursor.getColumnIndex("is_mute"));
            groupInfo.setGroupMuteStatus(GroupMuteStatus.valueOf(statusInDb));
            int joinVerifyStatusInDb = cursor.getInt(cursor.getColumnIndex("is_verify"));
            groupInfo.setJoinVerify(GroupJoinVerify.valueOf(joinVerifyStatusInDb));
            int groupStatusInDb = cursor.getInt(cursor.getColumnIndex("group_status"));
            groupInfo.setGroupStatus(GroupStatus.valueOf(groupStatusInDb));
            groupInfo.setMembers(getGroupMembersFromDb(groupInfo.getId()));

            list.add(groupInfo);
        }

        cursor.close();

        return list;
    }

    /**
     * 获取群成员昵称
     */
    public String getDisplayName(String groupId, String targetId, String defaultInfo) {
        // Priority: the staff's personal alias, then the group nickname, otherwise the given
        // default. A NullPointerException anywhere in the lookups is swallowed, and the default,
        // or whatever was assigned before the exception, is returned.
        try {
            // 优先获取个人别名
            StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(targetId);
            GroupMemberInfo gmi = GroupTask.getInstance().getGroupMemberFromDb(groupId, targetId);
            if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getAlias()))
                defaultInfo = staffInfo.getAlias();
            else if (gmi != null && !TextUtils.isEmpty(gmi.getNickName()))
                defaultInfo = gmi.getNickName();
        } catch (NullPointerException ignored) {
        }
        return defaultInfo;
    }

    public void getFavGroupList(final SimpleResultCallback<List<FavGroupInfo>> callback) {
        // Runs the database read on the work handler and hands the result to the callback from
        // there. No server request is made.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<FavGroupInfo> data = getFavGroupListFromDb();
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        });
    }

    public void getGroupInfo(final String groupId, final Callback<GroupInfo>
            callback) {
        // Cache first: a cached row is returned directly, otherwise the server result is saved and
        // then returned. A group that is already cached is never refreshed by this call.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                GroupInfo groupinfo;
                groupinfo = getGroupInfoFromDb(groupId);
                if (groupinfo == null) {
                    getGroupInfoFromServer(groupId, null, callback);
                } else if (callback != null) {
                    callback.onSuccess(groupinfo);
                }
            }
        });
    }

    public void getGroupInfosFromDb(final List<String> groupIds, final SimpleResultCallback<List<GroupInfo>> callback) {
        // With a null callback nothing is queued at all.
        if (callback != null) {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(getGroupInfosFromDb(groupIds));
                }
            });
        }
    }

    /**
     * Fetches pending join requests straight from the server; the list is not cached.
     */
    public void getGroupJoinApprovalList(final SimpleResultCallback<List<GroupJoinApprovalInfo>> callback) {
        taskDispatcher.getHttpClientHelper().get(GROUP_GET_RECEIVERS, new HttpClientHelper.Callback<List<GroupJoinApprovalInfo>>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(List<GroupJoinApprovalInfo> result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Returns a new, empty GroupMemberInfo rather than null when the member has no row, so callers
     * must check its fields, not null. The query joins staff and department data, and moveToFirst
     * keeps only the first row.
     */
    public GroupMemberInfo getGroupMemberFromDb(String groupId, String memberId) {
        String sql = "SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       mute_status,\n" +
                "       t_staff.portrait_url AS portrait_url,\n" +
                "       t_staff.name AS name,\n" +
                "       t_staff.alias AS salias,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.name as dname\n" +
                "FROM t_group_member\n" +
                "LEFT JOIN t_staff ON t_staff.uid = t_group_member.staff_id\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "WHERE t_group_member.group_id = ? AND t_group_member.staff_id = ?\n" +
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC";

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{groupId, memberId});

        GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
        if (cursor.moveToFirst()) {
            groupMemberInfo.setId(cursor.getString(cursor.getColumnIndex("staff_id")));
            groupMemberInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            groupMemberInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            groupMemberInfo.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
            groupMemberInfo.setNickName(cursor.getString(cursor.getColumnIndex("galias")));
            int muteStatusInDb = cursor.getInt(cursor.getColumnIndex("mute_status"));
            groupMemberInfo.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(muteStatusInDb));
            groupMemberInfo.setOrder(cursor.getInt(cursor.getColumnIndex("gorder")));
            groupMemberInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
            groupMemberInfo.setDepartName(cursor.getString(cursor.getColumnIndex("dname")));
        }
        cursor.close();
        return groupMemberInfo;
    }

    public void getGroupMemberFromServer(String groupId, String userId, final SimpleResultCallback<GroupSingleMemberInfo> callback) {
        // Saves the returned member row and, for visitors, also a staff row built from the
        // member's mid copied into its id, then hands the result on. A null result skips both
        // saves but still reaches the callback.
        final Callback<GroupSingleMemberInfo> callback1 = new Callback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccess(GroupSingleMemberInfo groupSingleMemberInfo) {
                if (groupSingleMemberInfo != null) {
                    saveGroupMemberToDb(groupId, groupSingleMemberInfo);
                }
                if (groupSingleMemberInfo != null && UserType.VISITOR.equals(curUserType)) {
                    // 如果是访客,将群成员信息保存到联系人表
                    groupSingleMemberInfo.setId(groupSingleMemberInfo.getMid());
                    saveMemberToDb(groupSingleMemberInfo);
                }
                if (callback != null) callback.onSuccess(groupSingleMemberInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) callback.onFail(errorCode);
            }
        };

        internalGetGroupMemberFromServer(groupId, userId, callback1);
    }

    // 获取群成员列表
    public void getGroupMemberList(final String groupId, final SimpleResultCallback<List<GroupMemberInfo>> callback) {
        // Serves the cached members in reversed database order, or fetches from the server when
        // none are cached. The server path returns the list in the server's order, not reversed.
        // With a null callback an empty cache leads to no request.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupMemberInfo> list = getGroupMembersFromDb(groupId);
                Collections.reverse(list);
                if (list.isEmpty()) {
                    if (callback != null) getGroupMembersFromServer(groupId, callback);
                } else {
                    if (callback != null) callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Returns the group nickname only when the staff has no personal alias and the nickname is
     * non-empty; otherwise null, so the alias wins.
     */
    public String getGroupMemberNickName(StaffInfo staffInfo, GroupSingleMemberInfo groupSingleMemberInfo) {
        String nickname = null;
        if (staffInfo == null || TextUtils.isEmpty(staffInfo.getAlias())) {
            if (groupSingleMemberInfo != null && !TextUtils.isEmpty(groupSingleMemberInfo.getNickName()))
                nickname = groupSingleMemberInfo.getNickName();
        }
        return nickname;
    }

    // 获取群成员群昵称
    public void getGroupMemberNickNameFromServer(String groupId, final String userId, final SimpleResultCallback<GroupSingleMemberInfo> callback) {
        // Only a non-empty nickname is stored in galias and reported. An empty nickname or a null
        // result reports success with null. The callback runs before the visitor staff row is
        // written.
        final Callback<GroupSingleMemberInfo> callback1 = new Callback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccess(GroupSingleMemberInfo groupSingleMemberInfo) {
                if (groupSingleMemberInfo != null && !TextUtils.isEmpty(groupSingleMemberInfo.getNickName())) {
                    saveGroupMemberNickName2DB(groupId, userId, groupSingleMemberInfo.getNickName());
                    if (callback != null) callback.onSuccess(groupSingleMemberInfo);
                    if (UserType.VISITOR.equals(curUserType)) {
                        // 如果是访客,将群成员信息保存到联系人表
                        groupSingleMemberInfo.setId(groupSingleMemberInfo.getMid());
                        saveMemberToDb(groupSingleMemberInfo);
                    }
                } else if (callback != null)
                    callback.onSuccess(null);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) callback.onFail(errorCode);
            }
        };

        internalGetGroupMemberFromServer(groupId, userId, callback1);
    }

    /**
     * Replaces all cached member rows of the group with the server list, adds visitor staff rows
     * when the current user is a visitor, and passes on the raw list. A null list skips both saves
     * and is passed on as null.
     */
    public void getGroupMembersFromServer(String groupId, final Callback<List<GroupMemberInfo>>
            callback) {
        String path = String.format(GROUP_MEMBER_LIST, groupId);

        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<InternalGroupMemberListInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(InternalGroupMemberListInfo groupMemberList) {
                if (groupMemberList.getData() != null) {
                    saveGroupMemberListToDb(groupId, groupMemberList.getData());
                }
                if (groupMemberList.getData() != null && UserType.VISITOR.equals(curUserType)) {
                    saveMemberListToDb(groupMemberList.getData());
                }
                if (callback != null) {
                    callback.onSuccess(groupMemberList.getData());
                }
            }
        });
    }

    /**
     * Reports the notice, then stores it as JSON in t_group.notice. The store only takes effect if
     * a row for the group already exists.
     */
    public void getGroupNotice(final String groupId, final SimpleResultCallback<GroupNoticeInfo> callback) {
        String path = String.format(GROUP_GET_NOTICE, groupId);

        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<GroupNoticeInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }

            }

            @Override
            public void onSuccess(GroupNoticeInfo groupNoticeInfo) {


                if (callback != null) {
                    callback.onSuccess(groupNoticeInfo);
                }
                updateGroupNoticeToDb(groupId, groupNoticeInfo);

            }
        });

    }

    /**
     * Returns MUTE_OFF for a group that is not cached. It reads the whole group, members included,
     * just for this flag.
     */
    public GroupMuteStatus getGroupMuteStatus(String groupId) {
        GroupInfo groupInfo = getGroupInfoFromDb(groupId);
        return groupInfo != null ? groupInfo.getGroupMuteStatus() : GroupMuteStatus.MUTE_OFF;
    }

    /**
     * Returns the last notice value read for the uid. It is null when there is no row or the
     * stored text is JSON null, because Gson.fromJson returns null for a null string.
     */
    public GroupNoticeInfo getGroupNoticeFromDb(String groupId) {

        String sql = "SELECT notice FROM t_group where uid = ? ";


        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{groupId});

        String  noticeJsonString = null;


        while (cursor.moveToNext()) {
            noticeJsonString = cursor.getString(cursor.getColumnIndex("notice"));

        }

        Gson gson = new Gson();

        GroupNoticeInfo resultGroupNoticeInfo= gson.fromJson(noticeJsonString, GroupNoticeInfo.class);

        cursor.close();

        return resultGroupNoticeInfo;
    }


    /**
     * Defaults to true for groups never saved with saveGroupState.
     */
    public boolean getGroupState(String groupId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(GROUP_STATE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(groupId, true);
    }

    /**
     * Same alias-first rule as getGroupMemberNickName, but returns a ready GroupUserInfo for the
     * kit. It returns null when the alias wins or no nickname exists.
     */
    public GroupUserInfo getGroupUserInfo(StaffInfo userInfo, GroupSingleMemberInfo groupSingleMemberInfo) {
        if (userInfo == null || TextUtils.isEmpty(userInfo.getAlias()))
            if (groupSingleMemberInfo != null && !TextUtils.isEmpty(groupSingleMemberInfo.getNickName()))
                return new GroupUserInfo(groupSingleMemberInfo.getGroupId(), groupSingleMemberInfo.getMemberId(), groupSingleMemberInfo.getNickName());
        return null;
    }

    /**
     * Fetches the number of unread join requests from the server; the count is not cached.
     */
    public void getJoinReceiverUnreadCount(final SimpleResultCallback<Integer> callback) {
        taskDispatcher.getHttpClientHelper().get(GROUP_JOIN_RECEIVER_UNREAD_COUNT, new HttpClientHelper.Callback<InternalGroupUnreadCountInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(InternalGroupUnreadCountInfo result) {
                if (callback != null) {
                    callback.onSuccess(result.getUnreadCount());
                }
            }
        });
    }

    public void groupJoinApproveOperation(final String groupId, final String memberId,
                                          final GroupApproveOperation operation, final BooleanResultCallback callback) {
        // The path carries both ids, and the operation's integer goes in the body as a string, so
        // REMOVE is sent as "5". No local state changes on success.
        String path = String.format(GROUP_PASS_APPROVAL, groupId, memberId);
        Map<String, Object> params = new HashMap<>();
        params.put("approve_status", operation.getValue() + ""); // 需要把int值转换成String
        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    public boolean isGroupPortraitExist(String url) {
        boolean isExist = false;

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(url.trim())) {
            if (url.toLowerCase().startsWith("file://")) {

                File tempFile = new File(url.substring(7));
                isExist = tempFile.exists();
            } else if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                isExist = true;
            }
        }

        return isExist;
    }

    /**
     * Answers from the cached favourites only, scanning them for a matching id.
     */
    public void isFavGroup(final String groupId, final SimpleResultCallback<Boolean> callback) {
        getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> info) {
                boolean isFav = false;
                if (info != null) {
                    for (FavGroupInfo id : info) {
                        if (id.getId().equals(groupId)) {
                            isFav = true;
                            break;
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccessOnUiThread(isFav);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode error) {
                if (callback != null) {
                    callback.onFailOnUiThread(error);
                }
            }
        });
    }

    public void isMemberInGroup(final String groupId, final String memberId, final
    BooleanResultCallback callback) {
        // An empty id is answered false at once on the caller's thread, without touching the
        // database.
        if (TextUtils.isEmpty(memberId)) {
            if (callback != null) {
                callback.onSuccess(false);
            }
            return;
        }
        // 在工作线程中查询
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean isIn = false;
                // Membership means that any t_group_member row exists for this group and staff
                // pair.
                SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                String query = "select * from t_group_member where group_id = ? and staff_id = ?";
                Cursor cursor = db.rawQuery(query, new String[]{groupId, memberId});
                isIn = cursor.moveToFirst();
                cursor.close();
                if (callback != null) {
                    callback.onSuccess(isIn);
                }
            }
        });


    }

    public void joinGroup(final String groupId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_JOIN, groupId);
        taskDispatcher.getHttpClientHelper().post(path, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.d(TAG, "join fail errorCode :" + errorCode + "---" + errorCode.getMessage());
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo groupInfo) {
                RceLog.d(TAG, "join success");
                if (callback != null) {
                    callback.onSuccess(true);
                }
                getGroupInfoFromServer(groupId, null, null);
                getGroupMembersFromServer(groupId, null);
            }
        });
    }

    public void membersCountInGroup(final String groupId, final List<String> members, final
    SimpleResultCallback<Integer> callback) {
        // An empty list reports 0 at once on the caller's thread.
        if (members.size() == 0) {
            if (callback != null) {
                callback.onSuccess(members.size());
            }
        } else {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    // Example: members [a, b] gives "... staff_id in (?,?)" with args [groupId, a,
                    // b]. The count is the number of matching member rows.
                    String query = "select * from t_group_member where group_id = ? and staff_id " +
                            "in " + placeholders(members.size());
                    String[] args = new String[members.size() + 1];
                    args[0] = groupId;
                    for (int i = 0; i < members.size(); i++) {
                        args[i + 1] = members.get(i);
                    }
                    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                    Cursor cursor = db.rawQuery(query, args);
                    if (cursor != null) {
                        count = cursor.getCount();
                    }
                    cursor.close();
                    if (callback != null) {
                        callback.onSuccess(count);
                    }
                }
            });
        }
    }

    /**
     * Leaves the group on the server and drops the favourite and group rows. Member rows are not
     * deleted here.
     */
    public void quitGroup(final String groupId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_QUIT, groupId);
        taskDispatcher.getHttpClientHelper().post(path, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo info) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                removeFavGroupFromDb(groupId);
                removeGroupFromDb(groupId);
            }
        });

    }

    public void removeMemberFromGroup(final String groupId, final List<String> members, final
    BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", members);

        String path = String.format(GROUP_REMOVE_MEMBER, groupId);

        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                // Computed before the deletion, because the removed ids would not be found
                // afterwards. It is true when any removed member was among the group's nine newest
                // member rows.
                final boolean gettingNewMember =
                        containsIn9GroupMemberIds(groupId, members);
                removeGroupMemberFromDb(groupId, members);

                // The refetch rewrites the group and its member rows. The portrait is rebuilt only
                // when a portrait member was removed, and refetch failures are ignored.
                getGroupInfoFromServer(groupId, null, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        if (gettingNewMember) {
                            updateAndPostGroupInfo(groupId, groupInfo);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                    }
                });
            }
        });

    }

    /**
     * commit writes synchronously and returns only after the preference file is saved.
     */
    public void saveGroupState(String groupId, boolean isCorporate) {
        SharedPreferences.Editor editor = context.getSharedPreferences(GROUP_STATE, Context
                .MODE_PRIVATE).edit();

        editor.putBoolean(groupId, isCorporate);
        editor.commit();
    }

    public void searchGroupFromDb(String word, SimpleResultCallback<List<SearchGroupInfo>> callback) {
        searchGroupFromDb(word, false, callback);
    }

    /**
     * Runs the name and member searches on the work handler; nothing runs when the callback is
     * null. A non-empty groudIds list restricts the results to those group ids.
     */
    public void searchGroupFromDb(final String word, List<String> groudIds, boolean filterFavoriteGroup, final SimpleResultCallback<List<SearchGroupInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                List<SearchGroupInfo> groups = new ArrayList<>();

                if (callback != null) {
                    groups = searchGroupFromDb(word, groudIds, filterFavoriteGroup);
                    callback.onSuccess(groups);
                }
            }
        });
    }

    public void searchGroupFromDb(String word, boolean filterFavoriteGroup, SimpleResultCallback<List<SearchGroupInfo>> callback) {
        //这里没有指定过滤参数list,所以list为空
        searchGroupFromDb(word, null, filterFavoriteGroup, callback);
    }

    /**
     * Searches members of one group who have the given mute status, by name, alias or pinyin. An
     * empty word or group id fails with ARGUMENT_ERROR before any work is queued.
     */
    public void searchMuteListStaffFromGroup(final String word, String groupId, final GroupMemberMuteStatus status, final SimpleResultCallback<List<SearchStaffInfo>> callback) {

        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(word)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                List<SearchStaffInfo> staffs = new ArrayList<>();

                if (callback != null) {
                    staffs = searchMuteListStaffFromDb(word, groupId, status);
                    callback.onSuccess(staffs);
                }
            }
        });
    }

    /**
     * Forwards id and param to the HTTP helper's myGet and relays the raw string result. No local
     * state is touched.
     */
    public void setAirGroupState(String id,Map<String,String> param,Callback<String> callback) {
        taskDispatcher.getHttpClientHelper().myGet(id,param,new HttpClientHelper.Callback<String>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback!=null) callback.onFail(errorCode);
            }

            @Override
            public void onSuccess(String result) {
                if (callback!=null) callback.onSuccess(result);
            }
        });
    }

    /**
     * Sets the whole-group mute on the server, then writes is_mute locally before reporting
     * success.
     */
    public void setAllMembersMuteStatus(final String groupId, final GroupMuteStatus status, final BooleanResultCallback callback) {
        String path = String.format(GROUP_SET_ALL_MUTE_STATUS, groupId, RongIM.getInstance().getCurrentUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("mute_status", status.getValue());
        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo emptyGsonBaseInfo) {
                updateGroupMuteStatus(groupId, status);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Writes the mute value only into an existing group row.
     */
    private void updateGroupMuteStatus(String groupId, GroupMuteStatus status) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group SET is_mute = ?  where uid = ? ";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindLong(1, status.getValue());
        stmt.bindString(2, groupId);

        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void setMembersMuteStatus(final String groupId, final ArrayList<GroupMemberMuteInfo> muteList, final BooleanResultCallback callback) {
        String path = String.format(GROUP_SET_MEMBER_MUTE_STATUS, groupId);
        // Body shape: {"data":[{"member_id":"u1","mute_status":1}, ...]}. A null or empty list
        // posts {}.
        JSONArray jsonarray = new JSONArray();
        JSONObject jsonobject = new JSONObject();
        if (muteList != null && muteList.size() > 0) {
            try {
                for (int i = 0; i < muteList.size(); i++) {
                    JSONObject jo = new JSONObject();
                    jo.put("member_id", muteList.get(i).getMemberId());
                    jo.put("mute_status", muteList.get(i).getMemberMuteStatus().getValue());
                    jsonarray.put(jo);
                }
                jsonobject.put("data", jsonarray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        taskDispatcher.getHttpClientHelper().post(path, jsonobject.toString(), new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo emptyGsonBaseInfo) {
                // 从服务器重新获取群信息以更新本地数据库
                getGroupInfoFromServer(groupId, null, new SimpleResultCallback<GroupInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupInfo groupInfo) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode error) {
                        super.onFailOnUiThread(error);
                        if (callback != null) {
                            callback.onFail(error);
                        }
                    }
                });
            }
        });


    }

    /**
     * Hands management of the group to another member on the server. manager_id is not changed
     * locally here; it is rewritten when the group is next saved from the server or by the
     * router's ACTION_UPDATE_GROUP_MANAGER branch.
     */
    public void transferGroupManager(final String groupId, final String newManagerId, final
    BooleanResultCallback callback) {
        String path = String.format(GROUP_TRANSFER_OWNER, groupId);
        Map<String, Object> params = new HashMap<>();
        params.put("id", newManagerId);
        taskDispatcher.getHttpClientHelper().put(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo emptyGsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Sets the current user's nickname in the group. The IM kit's current user id is used both in
     * the path and in the local update.
     */
    public void updateGroupAliasToServer(final String alias, final String groupId, final
    BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_ALIAS, groupId, IMTask.IMKitApi.getCurrentUserId());

        Map<String, Object> params = new HashMap<>();
        params.put("alias", alias);

        taskDispatcher.getHttpClientHelper().put(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo info) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                updateGroupAlias(alias, groupId, IMTask.IMKitApi.getCurrentUserId());
            }
        });
    }

    /**
     * Deletes the nickname on the server and stores an empty string locally.
     */
    public void clearGroupAlias(final String groupId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_ALIAS, groupId, IMTask.IMKitApi.getCurrentUserId());

        taskDispatcher.getHttpClientHelper().delete(path, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo info) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                updateGroupAlias( "", groupId, IMTask.IMKitApi.getCurrentUserId());
            }
        });
    }

    /**
     * Stores the JSON null notice locally before reporting success.
     */
    public void clearGroupNotice(final String groupId, final BooleanResultCallback callback) {
        String path = String.format(GROUP_CLEAR_NOTICE, groupId);
        taskDispatcher.getHttpClientHelper().post(path, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) callback.onFail(errorCode);
            }

            @Override
            public void onSuccess(GsonBaseInfo result) {
                clearGroupNoticeToDB(groupId);
                if (callback != null) callback.onSuccess(true);
            }
        });
    }

    /**
     * Publishes on the server only. The local notice is refreshed when the router receives a
     * GroupNoticeMessage with ACTION_PUBLISH.
     */
    public void publishGroupNotice(final String groupId, String title, String content, final
    BooleanResultCallback callback) {
        String path = String.format(GROUP_NOTICE_PUBLISH, groupId);

        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("content", content);

        taskDispatcher.getHttpClientHelper().post(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GsonBaseInfo info) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /**
     * Calls the BooleanResultCallback's UI-thread hooks directly, unlike the other methods. It
     * writes is_verify locally before signalling success.
     */
    public void updateGroupPermission(final String groupId, final GroupJoinVerify needJoinPermit, final BooleanResultCallback callback) {
        String path = String.format(GROUP_UPDATE_PERMISSION, groupId);
        Map<String, Object> params = new HashMap<>();
        params.put("need_join_permit", needJoinPermit.getValue());

        taskDispatcher.getHttpClientHelper().put(path, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "updateGroupPermission onFail errorCode : " + errorCode);
                if (callback != null) callback.onFalseOnUiThread(errorCode);
            }

            @Override
            public void onSuccess(GsonBaseInfo result) {
                updateGroupJoinValidation(groupId, needJoinPermit);
                if (callback != null) {
                    callback.onTrueOnUiThread();
                }
            }
        });
    }

    /**
     * The statement is compiled before the transaction starts and reused for each id. Only
     * group_id is written, so the other columns take their table defaults, and an existing row is
     * replaced.
     */
    private void addFavGroupToDb(List<String> ids) {
        String sql = "INSERT OR REPLACE INTO t_fav_group(group_id) VALUES(?)";

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);

        db.beginTransaction();

        for (String groupId : ids) {
            stmt.clearBindings();

            stmt.bindString(1, groupId);

            stmt.executeInsert();
        }

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * synchronized so two threads cannot both see the key missing and start two builds. The marker
     * under generateGroupPortrait+id is removed only in the result callbacks, so while a build
     * runs, further requests for the group return without doing anything.
     */
    private synchronized void replaceGroupPortrait(final GroupInfo groupInfo) {

        String groupId = groupInfo.getId();
        long requestVersion = groupInfo.getVersion();
        String v = groupRequestCache.get(generateGroupPortrait + groupId);

        RceLog.i(TAG, "replaceGroupPortrait :" + groupId + ", v = " + v + ", groupVersion = " + groupInfo.getVersion());

        if (v == null) {
            groupRequestCache.put(generateGroupPortrait + groupId, requestVersion + "");

            // Deletes any earlier composite file for the group before building.
            PortraitUtils.deleteGroupPortrait(groupId);

            generateAndRefreshGroupPortrait(groupInfo, new SimpleResultCallback<Uri>() {
                @Override
                public void onSuccessOnUiThread(Uri information) {
                    // The event carries the same GroupInfo with its portrait replaced by the new
                    // file URI.
                    groupInfo.setPortraitUrl(information.toString());
                    Event.GroupInfoUpdateEvent updateEvent = new Event.GroupInfoUpdateEvent
                            (groupInfo);
                    EventBus.getDefault().post(updateEvent);

                    groupRequestCache.remove(generateGroupPortrait + groupId);
                }

                @Override
                public void onFailOnUiThread(RceErrorCode error) {
                    super.onFailOnUiThread(error);
                    groupRequestCache.remove(generateGroupPortrait + groupId);
                }
            });
        }
    }

    /**
     * Reads the nine highest-_id member rows of the group and tells whether any given id is among
     * them. Example: with rows at _id 1 to 12 it reads 12 down to 4, so a member at _id 2 gives
     * false.
     */
    private boolean containsIn9GroupMemberIds(String groupId, List<String> members) {
        boolean isContain = false;

        String query = "select staff_id from t_group_member where group_id = ? order by _id desc limit 9";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{groupId});
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("staff_id"));
            ids.add(id);
        }
        for (String id : ids) {
            if (members.contains(id)) {
                isContain = true;
                break;
            }
        }

        cursor.close();

        return isContain;
    }

    /**
     * Deletes all member rows for the group in its own transaction. saveGroupMemberListToDb calls
     * it before inserting again.
     */
    private void deleteGroupMembersFromDb(String groupId) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "DELETE FROM t_group_member where group_id = ?";
        SQLiteStatement stmt = db.compileStatement(sql);

        stmt.bindString(1, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Joins each favourite to its cached group row with a LEFT JOIN. A favourite whose group is
     * not cached yet comes back with a null name and portrait, and 0 for the integer columns.
     */
    private List<FavGroupInfo> getFavGroupListFromDb() {
        String sql = "SELECT t_fav_group.group_id,\n" +
                "       t_group.portrait_url,\n" +
                "       t_group.name,\n" +
                "       t_group.member_count,\n" +
                "       t_group.type,\n" +
                "       t_group.version\n" +
                "FROM t_fav_group\n" +
                "LEFT JOIN t_group ON t_group.uid = t_fav_group.group_id\n" +
                "GROUP BY t_group.uid\n" +
                "ORDER BY type DESC,create_dt DESC";

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});

        List<FavGroupInfo> favGroupList = new ArrayList<>();

        while (cursor.moveToNext()) {
            FavGroupInfo favItem = new FavGroupInfo();
            favItem.setId(cursor.getString(cursor.getColumnIndex("group_id")));
            favItem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            favItem.setName(cursor.getString(cursor.getColumnIndex("name")));
            favItem.setCount(cursor.getInt(cursor.getColumnIndex("member_count")));
            favItem.setType(GroupInfo.GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
            favItem.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            favGroupList.add(favItem);
        }

        cursor.close();

        return favGroupList;
    }

    /**
     * Saves the list and the server's new version only when data is present; an empty data list
     * still advances the version. A null response reports null to the callback.
     */
    private void getFavGroupsFromServer(long version, final Callback<List<FavGroupInfo>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("version", "" + version);

        taskDispatcher.getHttpClientHelper().get(FAV_GROUP_LIST, params,
                new HttpClientHelper.Callback<InternalFavGroupListInfo>() {
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }

                    @Override
                    public void onSuccess(InternalFavGroupListInfo favGroupList) {
                        if (favGroupList != null) {
                            if (favGroupList.getData() != null) {
                                saveFavGroupToDb(favGroupList.getData());
                                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAV_GROUP, favGroupList.getVersion());
                            }

                            if (callback != null) {
                                callback.onSuccess(favGroupList.getData());
                            }
                        } else {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    }
                });
    }

    /**
     * Linear search for the member whose id equals managerId. It returns null for an empty id or
     * when no member matches.
     */
    private GroupMemberInfo getGroupAdministrator(String managerId, List<GroupMemberInfo> list) {
        if (!TextUtils.isEmpty(managerId)) {
            for (GroupMemberInfo item : list) {
                if (managerId.equals(item.getMemberId())) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Single-id wrapper that returns null when the group is not cached.
     */
    private GroupInfo getGroupInfoFromDb(String groupId) {
        List<String> ids = new ArrayList<>();
        ids.add(groupId);

        List<GroupInfo> list = getGroupInfosFromDb(ids);
        return (list != null && !list.isEmpty()) ? list.get(0) : null;
    }

    /**
     * Fetches one group, optionally with params such as version. On success it saves the group
     * row, replaces the member rows with the returned list, and reloads members from the database,
     * so the returned object carries the joined staff and department fields.
     */
    private void getGroupInfoFromServer(String groupId, Map<String, String> params, final Callback<GroupInfo> callback) {
        final String path = String.format(GROUP_INFO, groupId);

        taskDispatcher.getHttpClientHelper().get(path, params, new HttpClientHelper.Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo groupInfo) {
                saveGroupInfoToDb(groupInfo);
                saveGroupMemberListToDb(groupId, groupInfo.getMembers());

                // Replaces the server's member objects with the database view, which is in
                // descending create_dt order.
                groupInfo.setMembers(getGroupMembersFromDb(groupId));

                if (callback != null) {
                    callback.onSuccess(groupInfo);
                }

            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Null or empty ids return an empty list without a query. The ids are bound through
     * placeholders, and each matching row triggers its own member query.
     */
    private List<GroupInfo> getGroupInfosFromDb(List<String> ids) {
        List<GroupInfo> list = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return list;
        }

        String query = "SELECT `uid`, `name`, `portrait_url`, `type`, `depart_id`, `manager_id`, `creator_id`, `vchar_p3`,`company_id`, `notice`, `member_count`, `max_count`, `is_mute`, `is_verify`, `group_status` FROM t_group WHERE `uid` in ";
        query += placeholders(ids.size());
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(query, ids.toArray(new String[0]));

        while (cursor.moveToNext()) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            groupInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            groupInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            groupInfo.setType(GroupInfo.GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
            groupInfo.setDepartId(cursor.getString(cursor.getColumnIndex("depart_id")));
            groupInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            groupInfo.setCreatorId(cursor.getString(cursor.getColumnIndex("creator_id")));
            groupInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
            groupInfo.setVcharP3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            groupInfo.setNotice(cursor.getString(cursor.getColumnIndex("notice")));
            groupInfo.setMemberCnt(cursor.getInt(cursor.getColumnIndex("member_count")));
            groupInfo.setMaxCnt(cursor.getInt(cursor.getColumnIndex("max_count")));
            int statusInDb = cursor.getInt(cursor.getColumnIndex("is_mute"));
            groupInfo.setGroupMuteStatus(GroupMuteStatus.valueOf(statusInDb));
            int joinVerifyStatusInDb = cursor.getInt(cursor.getColumnIndex("is_verify"));
            groupInfo.setJoinVerify(GroupJoinVerify.valueOf(joinVerifyStatusInDb));
            int groupStatusInDb = cursor.getInt(cursor.getColumnIndex("group_status"));
            groupInfo.setGroupStatus(GroupStatus.valueOf(groupStatusInDb));
            groupInfo.setMembers(getGroupMembersFromDb(groupInfo.getId()));

            list.add(groupInfo);
        }

        cursor.close();

        return list;
    }

    /**
     * getGroupInfoFromServer already saves manager_id as part of the row. The explicit update
     * writes the same value again before listeners are notified.
     */
    private void getGroupManagerFromServer(String groupId) {
        getGroupInfoFromServer(groupId, null, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo groupInfo) {
                updateGroupManagerToDb(groupInfo.getId(), groupInfo.getManagerId());

                // 通知更新群详情
                Event.GroupInfoUpdateEvent updateEvent = new Event.GroupInfoUpdateEvent
                        (groupInfo);
                EventBus.getDefault().post(updateEvent);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "getGroupManagerFromServer " + errorCode);
            }
        });
    }

    /**
     * Counts the group's cached member rows, 0 when there are none.
     */
    private int getGroupMemberCount(String groupId) {
        int count = 0;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String query = "select count(*) as m_count from t_group_member where group_id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{groupId});
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("m_count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Reads cached members joined with staff and department data, ordered by descending create_dt
     * with ascending _id breaking ties. As a side effect it pushes display names into the IM kit's
     * group user cache.
     */
    private List<GroupMemberInfo> getGroupMembersFromDb(String groupId) {

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        String query = "SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       mute_status,\n" +
                "       t_staff.portrait_url AS portrait_url,\n" +
                "       t_staff.name AS name,\n" +
                "       t_staff.alias AS salias,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.name as dname,\n" +
                "       t_staff.executive_level as executive_level\n" +
                "FROM t_group_member\n" +
                "LEFT JOIN t_staff ON t_staff.uid = t_group_member.staff_id\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "WHERE t_group_member.group_id = ?\n" +
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC";

        Cursor cursor = db.rawQuery(query, new String[]{groupId});
        List<GroupMemberInfo> groupMemberList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                groupMemberInfo.setId(cursor.getString(cursor.getColumnIndex("staff_id")));
                groupMemberInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                groupMemberInfo.setName(cursor.getString(cursor.getColumnIndex("name")));

                // A non-empty staff alias is pushed to the kit's group user cache for this member.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias"))) &&
                        !cursor.getString(cursor.getColumnIndex("salias")).equals(groupMemberInfo.getAlias())) {
                    GroupUserInfo temp = new GroupUserInfo(groupId, cursor.getString(cursor.getColumnIndex("staff_id")), cursor.getString(cursor.getColumnIndex("salias")));
                    IMTask.IMKitApi.refreshGroupUserInfoCache(temp);

                }
                groupMemberInfo.setAlias(cursor.getString(cursor.getColumnIndex("salias")));


                groupMemberInfo.setNickName(cursor.getString(cursor.getColumnIndex("galias")));

                // Without a staff alias, a non-empty group nickname is pushed instead, so the kit
                // gets the alias first and the nickname second.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("galias")))
                        && TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias")))) {
                    GroupUserInfo temp = new GroupUserInfo(groupId, cursor.getString(cursor.getColumnIndex("staff_id")), cursor.getString(cursor.getColumnIndex("galias")));
                    IMTask.IMKitApi.refreshGroupUserInfoCache(temp);
                }

                int muteStatusInDb = cursor.getInt(cursor.getColumnIndex("mute_status"));
                groupMemberInfo.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(muteStatusInDb));
                groupMemberInfo.setOrder(cursor.getInt(cursor.getColumnIndex("gorder")));
                groupMemberInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                groupMemberInfo.setDepartName(cursor.getString(cursor.getColumnIndex("dname")));
                // Only executive_level 1 marks an executive. A NULL from the left join reads as 0.
                groupMemberInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                groupMemberList.add(groupMemberInfo);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return groupMemberList;
    }

    /**
     * Returns 0 when the group is not cached. The value is sent as the version query parameter.
     */
    private int getGroupVersion(String groupId) {
        int version = 0;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String query = "select version from t_group where uid = ?";
        Cursor cursor = db.rawQuery(query, new String[]{groupId});
        if (cursor.moveToFirst()) {
            version = cursor.getInt(cursor.getColumnIndex("version"));
        }
        cursor.close();
        return version;
    }

    /**
     * Hangs up the current call session, if there is one, whatever conversation it belongs to.
     */
    private void hangUpWhenQuitGroup() {
        RongCallSession session = RongCallClient.getInstance().getCallSession();
        if (session != null) {
            RongCallClient.getInstance().hangUpCall(session.getCallId());
        }
    }

    /**
     * Plain relay of the single-member request, with no database writes.
     */
    private void internalGetGroupMemberFromServer(String groupId, String userId, final Callback<GroupSingleMemberInfo> callback) {
        String path = String.format(GROUP_MEMBER, groupId, userId);
        taskDispatcher.getHttpClientHelper().get(path, new HttpClientHelper.Callback<GroupSingleMemberInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }

            @Override
            public void onSuccess(GroupSingleMemberInfo groupMemberInfo) {
                if (callback != null) {
                    callback.onSuccess(groupMemberInfo);
                }
            }
        });
    }

    /**
     * Deletes the favourite row; a missing row is not an error.
     */
    private void removeFavGroupFromDb(String groupId) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "DELETE FROM t_fav_group where group_id = ?";
        SQLiteStatement stmt = db.compileStatement(sql);

        stmt.bindString(1, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes only the t_group row; member and favourite rows live in separate tables and are
     * untouched.
     */
    private void removeGroupFromDb(String groupId) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "DELETE FROM t_group where uid = ?";
        SQLiteStatement stmt = db.compileStatement(sql);

        stmt.bindString(1, groupId);
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds a parenthesised list of count placeholders: 3 gives (?,?,?), 1 gives (?), 0 gives ().
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i > 0 ? ",?" : "?");
        }
        return sb.append(")").toString();
    }

    /**
     * groupId is bound at index 1 and the members from index 2, so for [a, b], a goes to 2 and b
     * to 3.
     */
    private void removeGroupMemberFromDb(final String groupId, final List<String> members) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "DELETE FROM t_group_member where group_id = ? and staff_id in " + placeholders(members.size());
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, groupId);
        for (int i = 0; i < members.size(); i++) {
            stmt.bindString(i + 2, members.get(i));
        }
        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();


    }

    /**
     * Upserts each favourite with the server's create and update times. Rows for favourites
     * missing from the list are not removed.
     */
    private void saveFavGroupToDb(List<FavGroupInfo> favGroupList) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_fav_group(group_id, create_dt, update_dt) VALUES(?,?,?)");

        db.beginTransaction();

        for (FavGroupInfo item : favGroupList) {
            stmt.clearBindings();

            stmt.bindString(1, item.getId());
            stmt.bindLong(2, item.getCreateDt());
            stmt.bindLong(3, item.getUpdateDt());

            stmt.executeInsert();
        }

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upserts the full group row by uid. The type is stored as its GroupType ordinal and the other
     * enums by getValue. Pinyin initial and full forms of the name are stored for search, and an
     * empty vchar_p3 is stored as an empty string.
     */
    private void saveGroupInfoToDb(GroupInfo groupInfo) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "INSERT OR REPLACE INTO t_group(uid, name, portrait_url, type, " +
                "depart_id, manager_id, creator_id, notice, notice_update_dt, member_count, " +
                "max_count, company_id, version, pinyin_initial, pinyin_full, is_mute, is_verify, group_status,vchar_p3) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?,?)";
        SQLiteStatement stmt = db.compileStatement(sql);

        stmt.bindString(1, groupInfo.getId());
        stmt.bindString(2, groupInfo.getName());
        stmt.bindString(3, groupInfo.getPortraitUrl());
        stmt.bindLong(4, groupInfo.getType().ordinal());
        stmt.bindString(5, groupInfo.getDepartId());
        stmt.bindString(6, groupInfo.getManagerId());
        stmt.bindString(7, groupInfo.getCreatorId());
        stmt.bindString(8, groupInfo.getNotice());
        stmt.bindLong(9, groupInfo.getNoticeUpdateDt());
        stmt.bindLong(10, groupInfo.getMemberCnt());
        stmt.bindLong(11, groupInfo.getMaxCnt());
        stmt.bindString(12, groupInfo.getCompanyId());
        stmt.bindLong(13, groupInfo.getVersion());
        stmt.bindString(14, SearchUtils.initialSearchableString(groupInfo.getName()));
        stmt.bindString(15, SearchUtils.fullSearchableString(groupInfo.getName()));
        stmt.bindLong(16, groupInfo.getGroupMuteStatus().getValue());
        stmt.bindLong(17, groupInfo.getJoinVerify().getValue());
        stmt.bindLong(18, groupInfo.getGroupStatus().getValue());
        stmt.bindString(19,TextUtils.isEmpty(groupInfo.getVcharP3())?"":groupInfo.getVcharP3());

        stmt.executeInsert();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replaces the group's members. The delete commits in its own transaction before the insert
     * transaction begins, so a reader in between sees no members. Each row stores the server's
     * order, nickname, timestamps and mute status.
     */
    private void saveGroupMemberListToDb(String groupId,
                                         List<GroupMemberInfo> list) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        deleteGroupMembersFromDb(groupId);

        String sql = "INSERT OR REPLACE INTO t_group_member(group_id, " +
                "staff_id, gorder, galias, create_dt, update_dt, mute_status) VALUES(?, ?, ?, ?, ?, ?, ?)";

        SQLiteStatement stmt = db.compileStatement(sql);

        db.beginTransaction();

        for (GroupMemberInfo item : list) {
            stmt.clearBindings();

            stmt.bindString(1, groupId);
            stmt.bindString(2, item.getMemberId());
            stmt.bindLong(3, item.getOrder());
            stmt.bindString(4, item.getNickName());
            stmt.bindLong(5, item.getCreateDt());
            stmt.bindLong(6, item.getUpdateDt());
            stmt.bindLong(7, item.getMemberMuteStatus().getValue());


            stmt.executeInsert();
        }

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Updates only an existing member row; nothing is inserted when the member is not cached.
     */
    private void saveGroupMemberNickName2DB(String groupId, String userId, String aliasName) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group_member SET galias = ?  where group_id = ? AND staff_id = ? ";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, aliasName);
        stmt.bindString(2, groupId);
        stmt.bindString(3, userId);

        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upserts one member row, keyed by the member's mid.
     */
    private void saveGroupMemberToDb(String groupId,
                                     GroupSingleMemberInfo groupSingleMemberInfo) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        String sql = "INSERT OR REPLACE INTO t_group_member(group_id, " +
                "staff_id, gorder, galias, create_dt, update_dt, mute_status) VALUES(?, ?, ?, ?, ?, ?, ?)";

        SQLiteStatement stmt = db.compileStatement(sql);

        db.beginTransaction();

        stmt.clearBindings();

        stmt.bindString(1, groupId);
        stmt.bindString(2, groupSingleMemberInfo.getMid());
        stmt.bindLong(3, groupSingleMemberInfo.getOrder());
        stmt.bindString(4, groupSingleMemberInfo.getNickName());
        stmt.bindLong(5, groupSingleMemberInfo.getCreateDt());
        stmt.bindLong(6, groupSingleMemberInfo.getUpdateDt());
        stmt.bindLong(7, groupSingleMemberInfo.getMemberMuteStatus().getValue());

        stmt.executeInsert();


        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * INSERT OR IGNORE keeps any existing staff row, so these rows never overwrite staff already
     * stored, and a null mobile is stored as an empty string. The statement is reused, and all
     * seven parameters are rebound for each member.
     */
    private void saveMemberListToDb(List<GroupMemberInfo> groupMemberList) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        db.beginTransaction();

        String sql = "INSERT OR IGNORE INTO t_staff(uid, name, mobile, portrait_url, " +
                "name_pinyin_initial, name_pinyin_full, " +
                "user_type) VALUES (?, ?, ?, ?, ?, ?, ?)";

        SQLiteStatement stmt = db.compileStatement(sql);

        for (GroupMemberInfo memberInfo : groupMemberList) {
            stmt.bindString(1, memberInfo.getMemberId());
            stmt.bindString(2, memberInfo.getName());
            stmt.bindString(3, memberInfo.getMobile() == null ? "" : memberInfo.getMobile());
            stmt.bindString(4, memberInfo.getPortraitUrl());
            stmt.bindString(5, SearchUtils.initialSearchableString(memberInfo.getName()));
            stmt.bindString(6, SearchUtils.fullSearchableString(memberInfo.getName()));
            stmt.bindLong(7, memberInfo.getUserType().getValue());
            stmt.executeInsert();
        }

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Single-member version of saveMemberListToDb with the same ignore-if-present rule.
     */
    private void saveMemberToDb(GroupMemberInfo memberInfo) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        db.beginTransaction();

        String sql = "INSERT OR IGNORE INTO t_staff(uid, name, mobile, portrait_url, " +
                "name_pinyin_initial, name_pinyin_full, " +
                "user_type) VALUES (?, ?, ?, ?, ?, ?, ?)";

        SQLiteStatement stmt = db.compileStatement(sql);

        stmt.bindString(1, memberInfo.getMemberId());
        stmt.bindString(2, memberInfo.getName());
        stmt.bindString(3, memberInfo.getMobile() == null ? "" : memberInfo.getMobile());
        stmt.bindString(4, memberInfo.getPortraitUrl());
        stmt.bindString(5, SearchUtils.initialSearchableString(memberInfo.getName()));
        stmt.bindString(6, SearchUtils.fullSearchableString(memberInfo.getName()));
        stmt.bindLong(7, memberInfo.getUserType().getValue());
        stmt.executeInsert();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Finds cached groups containing staff whose name, alias or pinyin forms match the word, and
     * groups the matched members under their group.
     */
    private List<SearchGroupInfo> searchGroupByGroupMemberNameFromDb(String word, List<String> filterList, boolean filterFavoriteGroup) {
        List<SearchGroupInfo> groupInfoList = new ArrayList<>();

        if (TextUtils.isEmpty(word)) {
            return groupInfoList;
        }

        // Returns empty when the word, or its escaped form, is empty.
        String escapedWord = DbHelper.sqliteEscape(word);

        if (TextUtils.isEmpty(escapedWord)) {
            return groupInfoList;
        }

        String sql = "SELECT t_group.uid,\n" +
                "       t_group.portrait_url, \n" +
                "       t_group.name,\n" +
                "       t_group.type,\n" +
                "       t_group.member_count,\n" +
                "       t_staff.name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.uid, \n" +
                "       REPLACE(t_group.pinyin_full,'|','') as full, \n" +
                "       t_staff.mobile, \n" +
                "       t_staff.email \n" +
                "FROM t_group\n" +
                "LEFT JOIN t_group_member ON t_group.uid = t_group_member.group_id\n" +
                "LEFT JOIN t_staff ON t_group_member.staff_id = t_staff.uid\n" +
                "WHERE (\n" +
                "  t_group_member.staff_id IN \n" +
                "    (SELECT t_staff.uid\n" +
                "     FROM t_staff\n" +
                "     WHERE t_staff.name LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'\n" +
                "       OR t_staff.alias LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                "       )\n" +
                "   )\n";
        String favoriteGroupSql = "SELECT t_group.uid,\n" +
                "       t_group.portrait_url, \n" +
                "       t_group.name,\n" +
                "       t_group.type,\n" +
                "       t_group.member_count,\n" +
                "       t_staff.name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.uid, \n" +
                "       REPLACE(t_group.pinyin_full,'|','') as full, \n" +
                "       t_staff.mobile, \n" +
                "       t_staff.email \n" +
                "FROM t_group\n" +
                "LEFT JOIN t_group_member ON t_group.uid = t_group_member.group_id\n" +
                "LEFT JOIN t_staff ON t_group_member.staff_id = t_staff.uid\n" +
                "WHERE (\n" +
                "  t_group_member.staff_id IN \n" +
                "    (SELECT t_staff.uid\n" +
                "     FROM t_staff\n" +
                "     WHERE t_staff.name LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'\n" +
                "       OR t_staff.alias LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "       OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                "       )\n" +
                "   )\n";

        // The favourite variant is the same query plus a filter to groups listed in t_fav_group.
        if (filterFavoriteGroup) {
            favoriteGroupSql += " AND t_group.uid IN (SELECT t_fav_group.group_id FROM t_fav_group) ";
            sql = favoriteGroupSql;
        }
        // The escaped keyword replaces every ? in the text, so it is inlined, not bound. The
        // filter placeholders are appended after this replace, so they stay real bind parameters
        // matched by args.
        sql = sql.replace("?", escapedWord);
        String[] args = null;
        if (filterList != null && filterList.size() > 0) {
            sql += " AND t_group.uid IN " + placeholders(filterList.size()) + " ";
            args = filterList.toArray(new String[0]);
        }
        // Rows are grouped per group and staff pair and sorted by the group's pinyin, then uid,
        // which keeps each group's rows together for the loop below.
        sql += " GROUP BY t_group.uid,t_staff.uid ORDER BY full asc, t_group.uid asc";

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        SearchGroupInfo item = null;

        HashSet<String> existGroupIdSet = new HashSet<>();
        while (cursor.moveToNext()) {
            String tempGroupId = cursor.getString(0);
            // Once the current group has more than five matches, its later rows are skipped, so
            // each group keeps at most six matched members.
            if (existGroupIdSet.contains(tempGroupId) && item != null && item.getMatchMemberList() != null && item.getMatchMemberList().size() > 5)
                continue;
            SearchStaffInfo staffInfo = new SearchStaffInfo();
            String name = cursor.getString(5);
            staffInfo.setName(name);
            SearchUtils.Range nameRange = SearchUtils.rangeOfKeyword(name, word);
            if (nameRange != null) {
                staffInfo.setNameMatchStart(nameRange.getStart());
                // The end is stored one past the range end, making it exclusive: a match over
                // characters 2 to 4 is stored as start 2, end 5.
                staffInfo.setNameMatchEnd(nameRange.getEnd() + 1);
            }
            String alias = cursor.getString(6);
            staffInfo.setAlias(alias);
            SearchUtils.Range aliasRange = SearchUtils.rangeOfKeyword(alias, word);
            if (aliasRange != null) {
                staffInfo.setAliasMatchStart(aliasRange.getStart());
                staffInfo.setAliasMatchEnd(aliasRange.getEnd() + 1);
            }

            // An unset start of -1 is rewritten to -2, for both name and alias.
            if (staffInfo.getNameMatchStart() == -1) {
                staffInfo.setNameMatchStart(-2);
            }
            if (staffInfo.getAliasMatchStart() == -1) {
                staffInfo.setAliasMatchStart(-2);
            }


            // A group's first row creates its result, including the group's own name match; later
            // rows only append staff.
            if (!existGroupIdSet.contains(tempGroupId)) {
                item = new SearchGroupInfo();
                item.setId(cursor.getString(0));
                item.setGroupPortraitUrl(cursor.getString(1));
                item.setGroupName(cursor.getString(2));

                SearchUtils.Range nameRangeInGroup = SearchUtils.rangeOfKeyword(cursor.getString(2), word);
                if (nameRangeInGroup != null) {
                    item.setGroupNameMatchStart(nameRangeInGroup.getStart());
                    item.setGroupNameMatchEnd(nameRangeInGroup.getEnd() + 1);
                }
                item.setType(cursor.getInt(3));
                item.setMemberCnt(cursor.getInt(4));

                existGroupIdSet.add(tempGroupId);
                groupInfoList.add(item);
                List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
                searchStaffInfos.add(staffInfo);
                item.setMatchMemberList(searchStaffInfos);
            } else {
                item.getMatchMemberList().add(staffInfo);
            }

        }
        cursor.close();
        return groupInfoList;
    }

    /**
     * Matches group names and their pinyin forms. Each result gets an empty matched-member list,
     * not null.
     */
    private List<SearchGroupInfo> searchGroupByGroupNameFromDb(String word, List<String> filterList, boolean filterFavoriteGroup) {
        List<SearchGroupInfo> groupInfoList = new ArrayList<>();

        if (TextUtils.isEmpty(word)) {
            return groupInfoList;
        }

        String escapedWord = DbHelper.sqliteEscape(word);

        if (TextUtils.isEmpty(escapedWord)) {
            return groupInfoList;
        }

        String sql = "SELECT t_group.uid,\n" +
                "       t_group.portrait_url, \n" +
                "       t_group.name,\n" +
                "       t_group.type,\n" +
                "       t_group.member_count, \n" +
                "       REPLACE(t_group.pinyin_full,'|','') as full \n" +
                "FROM t_group\n" +
                "WHERE ( t_group.name LIKE '%?%' ESCAPE '/'\n" +
                "  OR t_group.pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "  OR t_group.pinyin_full LIKE '%$?%' ESCAPE '/'\n" +
                "   )\n";
        String favoriteGroupSql = "SELECT t_group.uid,\n" +
                "       t_group.portrait_url, \n" +
                "       t_group.name,\n" +
                "       t_group.type,\n" +
                "       t_group.member_count, \n" +
                "       REPLACE(t_group.pinyin_full,'|','') as full \n" +
                "FROM t_group\n" +
                "WHERE ( t_group.name LIKE '%?%' ESCAPE '/'\n" +
                "  OR t_group.pinyin_initial LIKE '%?%' ESCAPE '/'\n" +
                "  OR t_group.pinyin_full LIKE '%$?%' ESCAPE '/'\n" +
                "   )\n";

        if (filterFavoriteGroup) {
            favoriteGroupSql += " AND t_group.uid IN (SELECT t_fav_group.group_id FROM t_fav_group) ";
            sql = favoriteGroupSql;
        }
        sql = sql.replace("?", escapedWord);
        String[] args = null;
        if (filterList != null && filterList.size() > 0) {
            sql += " AND t_group.uid IN " + placeholders(filterList.size()) + " ";
            args = filterList.toArray(new String[0]);
        }
        sql += " GROUP BY t_group.uid ORDER BY full asc, t_group.uid asc";

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);

        while (cursor.moveToNext()) {
            SearchGroupInfo item = new SearchGroupInfo();
            item.setId(cursor.getString(0));
            item.setGroupPortraitUrl(cursor.getString(1));
            item.setGroupName(cursor.getString(2));

            SearchUtils.Range nameRange = SearchUtils.rangeOfKeyword(cursor.getString(2), word);
            if (nameRange != null) {
                item.setGroupNameMatchStart(nameRange.getStart());
                item.setGroupNameMatchEnd(nameRange.getEnd() + 1);
            }

            item.setType(cursor.getInt(3));
            item.setMemberCnt(cursor.getInt(4));
            groupInfoList.add(item);
            item.setMatchMemberList(new ArrayList<SearchStaffInfo>());
        }

        cursor.close();
        return groupInfoList;
    }

    /**
     * Group-name matches come first. Member matches are appended unless an equal SearchGroupInfo
     * is already present, so duplicate removal depends on SearchGroupInfo.equals.
     */
    private List<SearchGroupInfo> searchGroupFromDb(String word, List<String> filterList, boolean filterFavoriteGroup) {
        List<SearchGroupInfo> groupsByGroupName = searchGroupByGroupNameFromDb(word, filterList, filterFavoriteGroup);
        List<SearchGroupInfo> groupsByGroupMemberName = searchGroupByGroupMemberNameFromDb(word, filterList, filterFavoriteGroup);
        for (SearchGroupInfo g : groupsByGroupMemberName) {
            if (!groupsByGroupName.contains(g)) {
                groupsByGroupName.add(g);
            }
        }
        return groupsByGroupName;
    }

    /**
     * Searches staff by name, alias or pinyin. With a group id, results are limited to that
     * group's members with the given mute_status. Without one, non-visitors see user types 0 and 2
     * plus type 1 friends, visitors see friends only, and with no cached profile no extra filter
     * is added.
     */
    private List<SearchStaffInfo> searchMuteListStaffFromDb(String word, String groupId, GroupMemberMuteStatus status) {
        List<SearchStaffInfo> staffInfoList = new ArrayList<>();

        if (TextUtils.isEmpty(word)) {
            return staffInfoList;
        }

        String escapedWord = DbHelper.sqliteEscape(word);

        if (TextUtils.isEmpty(escapedWord)) {
            return staffInfoList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_depart.name, t_staff" +
                ".portrait_url , t_staff.executive_level " +
                "FROM " +
                "t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid " +
                "WHERE ( t_staff.name LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/') ";

        if (TextUtils.isEmpty(groupId)) {
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (null != staffInfo && !UserType.VISITOR.equals(staffInfo.getUserType())) {
                sql += "AND ((t_staff.user_type = 0 OR t_staff.user_type = 2) OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends))) ORDER BY t_staff.name_pinyin_full";
            } else if (null != staffInfo && UserType.VISITOR.equals(staffInfo.getUserType())) {
                sql += "AND t_staff.uid IN (SELECT uid FROM t_friends) ORDER BY t_staff.name_pinyin_full";
            }
        }

        // The keyword is inlined before the group clause is appended, so that clause's ? stays a
        // bind parameter for groupId. status.getValue() is inlined as a number.
        sql = sql.replace("?", escapedWord);

        String[] args = null;
        if (!TextUtils.isEmpty(groupId)) {
            sql += "AND t_staff.uid IN (SELECT staff_id FROM t_group_member WHERE group_id = ? AND mute_status = " + status.getValue() + ")";
            args = new String[]{groupId};
        }

        Cursor cursor = db.rawQuery(sql, args);

        while (cursor.moveToNext()) {
            SearchStaffInfo item = new SearchStaffInfo();
            item.setId(cursor.getString(0));

            String name = cursor.getString(1);
            item.setName(name);
            if (null != name) {
                SearchUtils.Range nameRange = SearchUtils.rangeOfKeyword(name, word);
                if (nameRange != null) {
                    item.setNameMatchStart(nameRange.getStart());
                    item.setNameMatchEnd(nameRange.getEnd() + 1);
                }
            }
            String alias = cursor.getString(2);
            if (null != alias) {
                item.setAlias(alias);
                SearchUtils.Range aliasRange = SearchUtils.rangeOfKeyword(alias, word);
                if (aliasRange != null) {
                    item.setAliasMatchStart(aliasRange.getStart());
                    item.setAliasMatchEnd(aliasRange.getEnd() + 1);
                }
            }
            item.setDepartName(cursor.getString(3));
            item.setPortraitUrl(cursor.getString(4));
            item.setExecutive(cursor.getInt(5) == 1);
            staffInfoList.add(item);
        }

        cursor.close();
        return staffInfoList;
    }

    /**
     * Collects cached uid and version pairs, then requests each group with its stored version, one
     * request per group, all started at once.
     */
    private void syncLocalGroupInfo() {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        String query = "select uid, version from t_group";
        Cursor cursor = db.rawQuery(query, null);

        Map<String, Integer> groupMap = new HashMap<>();
        while (cursor.moveToNext()) {
            groupMap.put(cursor.getString(cursor.getColumnIndex("uid")), cursor.getInt(cursor.getColumnIndex("version")));
        }
        cursor.close();

        List<String> groupIds = new ArrayList<>(groupMap.keySet());
        for (String groupId : groupIds) {
            Map<String, String> params = new HashMap<>();
            String version = groupMap.get(groupId) + "";
            params.put("version", version);
            RceLog.d(TAG, "syncLocalGroupInfo : " + groupId + ", " + version);
            getGroupInfoFromServer(groupId, params, null);
        }
    }

    /**
     * Refreshes a group and makes sure it has a portrait. A call passes when no marker is pending
     * or the pending marker is lower than the new version. Example: with groupInfo null the
     * version is -1; a first call stores -1 and fetches. A second null call meanwhile compares -1
     * < -1 and is ignored, while a call with version 5 still passes.
     */
    private void updateAndPostGroupInfo(final String groupId, GroupInfo groupInfo) {
        final int requestVersion = groupInfo != null ? groupInfo.getVersion() : -1;
        String v = groupRequestCache.get(updateGroupInfo + groupId);
        RceLog.i(TAG, "updateAndPostGroupInfo : groupId = " + groupId + ", groupInfo = " + groupInfo + ", v1 = " + v + ", v2 = " + requestVersion);
        if (v == null || Integer.parseInt(v) < requestVersion) {
            Map<String, String> params = new HashMap<>();
            String version = requestVersion + "";
            params.put("version", version);
            // Stores the previous marker, or -1 when there was none, not the new version.
            groupRequestCache.put(updateGroupInfo + groupId, v == null ? "-1" : v);
            if(groupInfo == null ) {
                // groupInfo 为null 时先从服务器获取群信息
                getGroupInfoFromServer(groupId, params, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        // After the fetch, a missing portrait starts a composite build, and an
                        // existing one is pushed to the kit's group cache.
                        if (!isGroupPortraitExist(groupInfo.getPortraitUrl())) {
                            replaceGroupPortrait(groupInfo);
                        } else {
                            io.rong.imlib.model.Group temp = new io.rong.imlib.model.Group(groupId, groupInfo.getName(), Uri.parse(groupInfo.getPortraitUrl()));
                            IMTask.IMKitApi.refreshGroupInfoCache(temp);
                        }
                        groupRequestCache.remove(updateGroupInfo + groupId);
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        // 需要移除此版本标记, 不然后续请求不能进行
                        groupRequestCache.remove(updateGroupInfo + groupId);
                    }
                });
            } else {
                // With a GroupInfo supplied, no fetch happens and nothing is pushed when the
                // portrait exists. The marker is cleared at once.
                if (!isGroupPortraitExist(groupInfo.getPortraitUrl())) {
                    replaceGroupPortrait(groupInfo);
                }
                groupRequestCache.remove(updateGroupInfo + groupId);
            }
        } else {
            RceLog.w(TAG, "ignore updateAndPostGroupInfo request : " + groupId + ", v1 = " + v + ", v2 = " + requestVersion);
        }
    }

    /**
     * Renames only in the IM kit's cache when the group is cached with an existing portrait.
     * Otherwise it falls back to a full refresh, and that fetch brings the server's name.
     */
    private void updateAndPostGroupName(String groupId, String groupName) {
        GroupInfo groupinfo;
        groupinfo = getGroupInfoFromDb(groupId);
        if(groupinfo != null && isGroupPortraitExist(groupinfo.getPortraitUrl())) {
            io.rong.imlib.model.Group temp = new io.rong.imlib.model.Group(groupId, groupName, Uri.parse(groupinfo.getPortraitUrl()));
            IMTask.IMKitApi.refreshGroupInfoCache(temp);
        } else {
            updateAndPostGroupInfo(groupId, groupinfo);
        }
    }

    /**
     * Refetches the group and pushes the server's portrait URL to the kit's cache; a failure is
     * only logged.
     */
    private void updateAndPostGroupPortrait(String groupId) {
        getGroupInfoFromServer(groupId, null, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo groupInfo) {
                io.rong.imlib.model.Group temp = new io.rong.imlib.model.Group(groupId, groupInfo.getName(), Uri.parse(groupInfo.getPortraitUrl()));
                IMTask.IMKitApi.refreshGroupInfoCache(temp);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "updateGroupPortrait " + errorCode);
            }
        });
    }

    /**
     * 更新本地数据库中的加群验证状态
     */
    private void updateGroupJoinValidation(String groupId, GroupJoinVerify needJoinVerify) {
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE t_group SET is_verify = ?  where uid = ? ";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindLong(1, needJoinVerify.getValue());
        stmt.bindString(2, groupId);

        stmt.executeUpdateDelete();

        stmt.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Holder idiom: sIns is created when this class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class SingleTonHolder {
        private static GroupTask sIns = new GroupTask();
    }

}
