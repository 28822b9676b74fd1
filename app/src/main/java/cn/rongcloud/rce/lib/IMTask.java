/*
 * Wires the RongCloud IM SDK into the app's task system as a lazily created singleton. onInit
 * registers push channels, the server info and the SDK listeners, then creates the lists that the
 * public add and remove methods fill. Each incoming message goes to every registered
 * MessageRouter, and connection status changes are posted to the ConnectStateObservers on the UI
 * handler. Conversation-list clicks go to the single ConversationClickObserver. Login and connect
 * outcomes are reported through the inherited taskDispatcher, and token errors lead to a token
 * refresh through AuthTask and then a reconnect with the new cached token.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.RobotUserInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.push.RongPushClient;

import java.util.ArrayList;
import java.util.List;

public class IMTask extends ITask {

    /**
     * Handlers that each see every incoming message; the list is created in onInit.
     */
    private ArrayList<MessageRouter> messageRouters;

    /**
     * Returning true marks the message as handled; the combined result of all routers is what the
     * SDK receive listener returns.
     */
    public interface MessageRouter {
        boolean onReceived(Message message, int left);
    }

    /**
     * Notified on the UI handler each time the SDK reports a connection status change; the list is
     * created in onInit.
     */
    private List<ConnectStateObserver> connectStateObservers;
    /**
     * Only one click observer is held at a time; while it is null the list listener returns false
     * for clicks.
     */
    private ConversationClickObserver conversationClickObserver;

    public interface ConnectStateObserver extends ITaskObserver{

        void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status);

    }

    public interface ConversationClickObserver extends ITaskObserver {

        boolean onConversationClick(Context context, View view, UIConversation conversation);

        boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId);
    }

    /**
     * Shortcut handles to the IM kit and IM lib singletons, assigned in onInit and null before it.
     */
    public static RongIM IMKitApi;
    public static RongIMClient IMLibApi;

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialisation makes that creation happen once even across threads.
     */
    private static class SingleTonHolder {
        private static IMTask sIns = new IMTask();
    }

    public static IMTask getInstance(){
        return SingleTonHolder.sIns;
    }

    private IMTask() {
    }

    /**
     * Needs onInit to have run, since the list is created there; adding the same observer twice
     * makes it get each status change twice.
     */
    public void addConnectStateObserver(@NonNull ConnectStateObserver observer) {
        connectStateObservers.add(observer);
    }

    /**
     * Replaces any observer set earlier instead of adding to a list.
     */
    public void addConversationClickObserver(ConversationClickObserver listener) {
        this.conversationClickObserver= listener;
    }

    public void addMessageRouter(MessageRouter messageRouter) {
        messageRouters.add(messageRouter);
    }

    /**
     * True only while the SDK's current status is CONN_USER_BLOCKED; every other state,
     * disconnected included, gives false.
     */
    public boolean isAccountBlocked() {
        return RongIMClient.getInstance().getCurrentConnectionStatus().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED);
    }

    @Override
    protected void onConnectFail(RongIMClient.ErrorCode code) {
        // A user/password error means the IM token was rejected, so a fresh token is fetched,
        // cached for later resumeConnect calls and used to reconnect.
        if (code.equals(RongIMClient.ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR)) {
            AuthTask.getInstance().refreshToken(new SimpleResultCallback<String>() {
                @Override
                public void onFailOnUiThread(RceErrorCode code) {
                    super.onFailOnUiThread(code);
                    taskDispatcher.loginFail(code, null);
                }

                @Override
                public void onSuccessOnUiThread(String token) {
                    CacheTask.getInstance().cacheToken(token);
                    RongIM.connect(token, new RongIMClient.ConnectCallback() {
                        @Override
                        public void onSuccess(String userId) {
                            taskDispatcher.connectSuccess(userId);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            RceLog.e(TAG, "refreshToken connect response: " + errorCode);
                            // An over-frequency error is treated as a connection that already
                            // exists, so success is reported with the user id from the cache.
                            if (errorCode.equals(RongIMClient.ErrorCode.RC_CONN_OVERFREQUENCY)) {
                                taskDispatcher.connectSuccess(CacheTask.getInstance().getUserId());
                            } else {
                                // Any other reconnect error is reported as a login failure with
                                // the username/password mismatch code.
                                taskDispatcher.loginFail(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH, null);
                            }
                        }

                        @Override
                        public void onTokenIncorrect() {
                            // If the refreshed token is still rejected, the same user/password
                            // connect failure is reported again.
                            taskDispatcher.connectFail(RongIMClient.ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR);
                        }
                    });
                }
            });
        }
        // A blocked account ends the login and wipes all cached data; the failure is reported
        // before the cache is cleared.
        if (code.equals(RongIMClient.ErrorCode.RC_CONN_USER_BLOCKED)) {
            taskDispatcher.loginFail(RceErrorCode.USER_BLOCKED, null);
            CacheTask.getInstance().clearAllCache();
        }
    }

    @Override
    protected void onInactive() {
        RceLog.d(TAG, "onInactive");
        // Going inactive drops the IM connection in the same way as logout.
        RongIM.getInstance().logout();
    }

    @Override
    protected void onInit(Context context, EABConfig eabConfig, TaskDispatcher taskDispatcher) {
        super.onInit(context, eabConfig, taskDispatcher);
        // Push channels are registered before RongIM.init, and the Mi channel only when both its
        // app id and its key are set.
        if (eabConfig.isHmsPush())
            RongPushClient.registerHWPush(context);
        if (!TextUtils.isEmpty(eabConfig.getMiAppId()) && !TextUtils.isEmpty(eabConfig.getMiAppkey()))
            RongPushClient.registerMiPush(context, eabConfig.getMiAppId(), eabConfig.getMiAppkey());
        // The navigation and media servers are set before init, and only when a navigation server
        // is configured.
        if (!TextUtils.isEmpty(eabConfig.getNaviServer()))
            RongIM.setServerInfo(eabConfig.getNaviServer(), eabConfig.getMediaServer());

        RongIM.init(context, eabConfig.getAppKey());
        RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                // Every router runs even after one has consumed the message, because its call is
                // on the left of ||; for example, routers returning true then false both run and
                // the result is true.
                boolean msgConsumed = false;
                for (MessageRouter messageRouter: messageRouters){
                    msgConsumed = messageRouter.onReceived(message, left)||msgConsumed;
                }
                return msgConsumed;
            }
        });
        RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(final ConnectionStatus connectionStatus) {
                RceLog.d(TAG, "onChanged : " + connectionStatus);
                // Observers are notified later on the UI handler, while the token check below runs
                // at once in this callback.
                taskDispatcher.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectStateObserver observer : connectStateObservers) {
                            observer.onChanged(connectionStatus);
                        }
                    }
                });
                // An incorrect token triggers a refresh and a reconnect; the new token is cached,
                // and the result of that connect is not watched.
                if(connectionStatus.equals(ConnectionStatus.TOKEN_INCORRECT)){
                    AuthTask.getInstance().refreshToken(new SimpleResultCallback<String>() {
                        @Override
                        public void onSuccessOnUiThread(String token) {
                            CacheTask.getInstance().cacheToken(token);
                            RongIM.connect(token, null);
                        }
                    });
                }
            }
        });

        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(final String userId) {

                // An empty id throws instead of starting a lookup.
                if (TextUtils.isEmpty(userId)) {
                    throw new RuntimeException("userId can't be null");
                }
                // The file transfer robot is looked up as a robot; when it has no portrait URL, a
                // default avatar is generated from its name and id.
                if (userId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                    UserTask.getInstance().getRobotUserInfo(FeatureConfigManager.getInstance().getFileTransferRobotId(), new SimpleResultCallback<RobotUserInfo>() {
                        @Override
                        public void onSuccessOnUiThread(RobotUserInfo data) {
                            Uri uri = TextUtils.isEmpty(data.getPortraitUrl())
                                    ? Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(data.getName(), data.getId()))
                                    : Uri.parse(data.getPortraitUrl());
                            String name = data.getName();
                            UserInfo userInfo = new UserInfo(userId, name, uri);
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        }
                    });

                } else {
                    // Every other id is looked up as staff.
                    UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo data) {
                            Uri uri;
                            // The approval robot keeps its own portrait URL, or an empty URI when
                            // it has none; every other staff member gets a generated default
                            // avatar.
                            if (data.getUserId().equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
                                uri = Uri.parse(TextUtils.isEmpty(data.getPortraitUrl()) ? "" : data.getPortraitUrl());
                            } else {
                                uri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(data));
                            }
                            String t = data.getName();
                            // A non-empty alias is shown instead of the name; for example, name
                            // "A" with alias "B" is shown as "B".
                            t = TextUtils.isEmpty(data.getAlias()) ? t : data.getAlias();

                            UserInfo userInfo = new UserInfo(userId, t, uri);
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        }
                    });
                }

                // The lookups above finish later and push their results through
                // refreshUserInfoCache, so the provider itself always returns null.
                return null;
            }
        }, true);

        // Read receipts are enabled only for private and group conversations.
        Conversation.ConversationType[] types = new Conversation.ConversationType[]{
                Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP};
        RongIM.getInstance().setReadReceiptConversationTypeList(types);
        RongIM.getInstance().enableNewComingMessageIcon(true);
        RongIM.getInstance().enableUnreadMessageIcon(true);
        RongIM.setConversationListBehaviorListener(
                new RongIM.ConversationListBehaviorListener() {
                    @Override
                    public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId) {
                        // Delegates to the observer when one is set; false means the click is not
                        // consumed here.
                        if(conversationClickObserver !=null){
                            return conversationClickObserver.onConversationPortraitClick(context,conversationType,targetId);
                        }else {
                            return false;
                        }
                    }

                    @Override
                    public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId) {
                        // Long presses on a portrait are never consumed.
                        return false;
                    }

                    @Override
                    public boolean onConversationLongClick(Context context, View view, UIConversation uiConversation) {

                        final boolean isTop = uiConversation.isTop();
                        final boolean isGathered = uiConversation.getConversationGatherState();
                        String[] items;
                        // A gathered entry offers only remove. A normal entry offers toggle-top at
                        // index 0 and remove at index 1, and their labels are looked up by
                        // resource name in the app package.
                        if (isGathered) {
                            items = new String[]{context.getResources().getString(R.string.rc_conversation_list_dialog_remove)};
                        } else {
                            items = new String[]{isTop ? context.getResources().getString(context.getResources().getIdentifier("rce_conversation_list_dialog_cancel_top", "string", context.getPackageName())) : context.getResources().getString(context.getResources().getIdentifier("rce_conversation_list_dialog_set_top", "string", context.getPackageName())), context.getResources().getString(context.getResources().getIdentifier("rce_conversation_list_dialog_remove", "string", context.getPackageName()))};
                        }

                        final UIConversation conversation = uiConversation;
                        OptionsPopupDialog.newInstance(context, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                            public void onOptionsItemClicked(int which) {
                                switch (which) {
                                    case 0:
                                        // For a gathered entry, index 0 fetches the conversations
                                        // of that type and removes each one; fetch errors are
                                        // ignored.
                                        if (isGathered) {
                                            RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
                                                @Override
                                                public void onSuccess(List<Conversation> conversations) {
                                                    if(conversations!=null && conversations.size()>0){
                                                        for (Conversation conversation: conversations) {
                                                            RongIMClient.getInstance().removeConversation(conversation.getConversationType(), conversation.getTargetId(), null);
                                                        }
                                                    }
                                                }
                                                @Override
                                                public void onError(RongIMClient.ErrorCode e) {
                                                    //ignore
                                                }
                                            }, conversation.getConversationType());
                                        } else {
                                            // The top state is changed on the server first, and
                                            // the local SDK state follows only when that call
                                            // reports true.
                                            ConversationTask.getInstance().setConversationTop(conversation.getConversationType(), conversation.getConversationTargetId(), !isTop, new BooleanResultCallback() {
                                                @Override
                                                public void onTrueOnUiThread() {
                                                    RongIM.getInstance().setConversationToTop(conversation.getConversationType(),conversation.getConversationTargetId(),!isTop,null);
                                                }
                                            });
                                        }
                                        break;
                                    // Index 1 exists only for non-gathered entries, so this case
                                    // always removes just the pressed conversation.
                                    case 1:
                                        // 实现删除会话的功能
                                        RongIM.getInstance().removeConversation(conversation.getConversationType(),conversation.getConversationTargetId(),null);
                                        break;
                                }
                            }
                        }).show();
                        // Returning true consumes the long press, so nothing else handles it after
                        // this dialog.
                        return true;
                    }

                    @Override
                    public boolean onConversationClick(final Context context, View view, UIConversation conversation) {
                        if(conversationClickObserver !=null){
                            return conversationClickObserver.onConversationClick(context,view,conversation);
                        }else {
                            return false;
                        }
                    }
                });
        // Router and observer lists are created here, so any add or remove call made before onInit
        // would hit a null list.
        connectStateObservers=new ArrayList<>();
        IMKitApi = RongIM.getInstance();
        IMLibApi = RongIMClient.getInstance();
        messageRouters = new ArrayList<>();
        // Registers the custom status message type with the SDK so it can be received as typed
        // content.
        RongIM.registerMessageType(UpdateStatusMessage.class);//自定义消息

    }

    @Override
    protected void onLoginSuccess(String token, StaffInfo staffInfo) {
        RceLog.i(TAG, "onLoginSuccess, do connect");
        // Connects with the token returned by the login and passes the outcome to taskDispatcher.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onError(RongIMClient.ErrorCode code) {
                // A blocked user is always reported as a connect failure. For other errors the
                // SDK's current user id decides: when it is non-null, a connection is taken to
                // exist and success is reported with that id.
                if (code.equals(RongIMClient.ErrorCode.RC_CONN_USER_BLOCKED)) {
                    taskDispatcher.connectFail(code);
                } else {
                    // IM 可能仍是连接成功的,这时取个IM本地userId进行connectSuccess返回
                    String imUserId = RongIMClient.getInstance().getCurrentUserId();
                    if (imUserId == null) {
                        taskDispatcher.connectFail(code);
                    } else {
                        taskDispatcher.connectSuccess(imUserId);
                    }
                }
            }

            /**
             * @param userId 当前 Token 对应的用户 Id。
             */
            @Override
            public void onSuccess(String userId) {
                taskDispatcher.connectSuccess(userId);
            }

            @Override
            public void onTokenIncorrect() {
                // A rejected token is reported with the user/password error code, which is the
                // code onConnectFail handles by refreshing the token.
                taskDispatcher.connectFail(RongIMClient.ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR);
            }
        });
    }

    @Override
    protected void onLogout() {
        RceLog.d(TAG, "onLogout");
        RongIM.getInstance().logout();
    }

    @Override
    protected void onReLogin(ITask.ReLoginType type) {
        RceLog.d(TAG, "onReLogin");
        // Every re-login type only drops the IM connection.
        RongIM.getInstance().logout();
    }

    public void removeConnectStateObserver(@NonNull ConnectStateObserver observer) {
        connectStateObservers.remove(observer);
    }

    public void removeConversation(Conversation.ConversationType conversationType, String targetId, RongIMClient.ResultCallback<Boolean> resultCallback) {
        RongIM.getInstance().removeConversation(conversationType,targetId,resultCallback);
    }

    public void removeConversationClickObserver(ConversationClickObserver listener) {
        conversationClickObserver=null;
    }

    public void removeMessageRouter(MessageRouter messageRouter) {
        messageRouters.remove(messageRouter);
    }

    /**
     * 使用缓存中的token连接IM
     */
    public void resumeConnect() {
        // Reconnects with the last cached token, such as one stored by a refresh in onConnectFail;
        // the outcome is not reported.
        RongIM.connect(CacheTask.getInstance().getToken(), null);
    }
}
