/*
 * Wires the chat kit to this app at startup: init registers the app's own message types and their
 * list-item renderers, conversation-list renderers, a replacement extension module, contact-card
 * sharing, click and interception listeners, long-press menu actions, and finally the call
 * context. Most behavior lives in anonymous listeners that the kit calls later, so init has to run
 * before conversations are shown. Those listeners load staff and group data through UserTask and
 * GroupTask callbacks on the UI thread. Feature flags from FeatureConfigManager decide which
 * extension modules stay registered. getReminderMessage separately turns error codes into
 * localized strings.
 */
package cn.rongcloud.rce.provider;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.contactcard.ContactCardExtensionModule;
import cn.rongcloud.contactcard.IContactCardClickListener;
import cn.rongcloud.contactcard.IContactCardInfoProvider;
import cn.rongcloud.contactcard.IContactCardSelectListProvider;
import cn.rongcloud.contactcard.message.ContactMessage;
import cn.rongcloud.rce.R;
import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.message.ApprovalMessage;
import cn.rongcloud.rce.lib.message.GroupCommandMessage;
import cn.rongcloud.rce.lib.message.GroupJoinVerifyNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.message.TestMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.call.CallContext;
import cn.rongcloud.rce.ui.chat.MessageZoomActivity;
import cn.rongcloud.rce.ui.chat.adapter.GroupConversationItemProvider;
import cn.rongcloud.rce.ui.chat.adapter.PrivateConversationItemProvider;
import cn.rongcloud.rce.ui.chat.adapter.TestMessageProvider;
import cn.rongcloud.rce.ui.contact.ContactListActivity;
import cn.rongcloud.rce.ui.contact.FileHelperDetailActivity;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.forward.ForwardActivity;
import cn.rongcloud.rce.ui.forward.ForwardExtras;
import cn.rongcloud.rce.ui.preview.ConversationPicturesPagerActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.eventbus.EventBus;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongMessageItemLongClickActionManager;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.NotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息展示与融云服务配置
 */
public class ProviderConfig {
    private static final String TAG = "ProviderConfig";

    /**
     * The kit can only decode and render message types registered with it, so this must run before
     * such messages arrive or are displayed. The context passed in is captured by the contact-card
     * provider so it can read a string resource later.
     */
    public static void init(final Context context) {
        // 注册自定义的消息类型和展示
        IMTask.IMKitApi.registerMessageType(GroupCommandMessage.class);
        IMTask.IMKitApi.registerMessageType(GroupNotifyMessage.class);
        IMTask.IMKitApi.registerMessageType(GroupMemberChangedNotifyMessage.class);
        IMTask.IMKitApi.registerMessageType(ApprovalMessage.class);

        // 群组公告消息
        IMTask.IMKitApi.registerMessageType(GroupNoticeMessage.class);

        // 群认证信息
        IMTask.IMKitApi.registerMessageType(GroupJoinVerifyNotifyMessage.class);

        // Test Message
        IMTask.IMKitApi.registerMessageType(TestMessage.class);

        // Each template renders one of the message types registered above; for example,
        // TestMessage is drawn by TestMessageProvider.
        IMTask.IMKitApi.registerMessageTemplate(new GroupNotifyMessageProvider());
        IMTask.IMKitApi.registerMessageTemplate(new GroupMemberChangedNotifyMessageProvider());
        IMTask.IMKitApi.registerMessageTemplate(new GroupNoticeMessageItemProvider());
        IMTask.IMKitApi.registerMessageTemplate(new GroupJoinVerifyNotifyMessageProvider());
        IMTask.IMKitApi.registerMessageTemplate(new TestMessageProvider());

        // 提示类消息
        IMTask.IMKitApi.registerMessageTemplate(new RceRecallMessageItemProvider());

        // 会话列表消息
        IMTask.IMKitApi.registerConversationTemplate(new PrivateConversationItemProvider());
        IMTask.IMKitApi.registerConversationTemplate(new GroupConversationItemProvider());

        // Runs before the contact-card module is added, so the module scan inside never sees or
        // removes that module.
        registerRceExtensionModule();

        // 注册名片分享
        RongExtensionManager.getInstance().registerExtensionModule(
                new ContactCardExtensionModule(new IContactCardSelectListProvider() {
                    @Override
                    public void onContactPluginClick(int requestCode, Fragment fragment, RongExtension extension, IPluginModule module) {
                        // Opens the contact picker in card mode with the current conversation's
                        // target id and type. The picker's result goes back through the extension
                        // to the card module under the given requestCode.
                        Intent intent = new Intent(fragment.getActivity(), ContactListActivity.class);
                        intent.putExtra(Const.TARGET_ID, extension.getTargetId());
                        intent.putExtra(Const.CONVERSATION_TYPE, extension.getConversationType());
                        intent.putExtra(Const.IS_FROM_CARD, true);

                        extension.startActivityForPluginResult(intent,requestCode,module);
                    }
                }, new IContactCardInfoProvider() {
                    //设置展示全部用户数据
                    @Override
                    public void getContactAllInfoProvider(IContactCardInfoCallback callback) {
                    }

                    //设置展示指定用户数据
                    @Override
                    public void getContactAppointedInfoProvider(final String userId, final String name, final String portraitUrl,
                            final IContactCardInfoCallback contactInfoCallback) {
                        // Visitors build the card from the supplied name and portrait without a
                        // server lookup. An empty portrait URL is replaced by an avatar generated
                        // from the name and user id.
                        if (UserType.VISITOR.equals(CacheTask.getInstance().getMyStaffInfo().getUserType())) {
                            final String userPortraitUrl =
                                    TextUtils.isEmpty(portraitUrl) ? DefaultPortraitGenerate.generateDefaultAvatar(name, userId) :
                                            portraitUrl;
                            final UserInfo userInfo = new UserInfo(userId, name, Uri.parse(userPortraitUrl));
                            List<UserInfo> userInfos = new ArrayList<>();
                            userInfos.add(userInfo);
                            contactInfoCallback.getContactCardInfoCallback(userInfos);
                        } else {
                            // Other users get the card from staff info fetched asynchronously. A
                            // null result is passed to the card module as a null list instead of a
                            // one-item list.
                            UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                                @Override
                                public void onSuccessOnUiThread(final StaffInfo result) {
                                    if (result != null) {
                                        // An alias, when set, wins over the real name. The
                                        // file-transfer robot is shown under the localized
                                        // file-transfer title regardless of either.
                                        final String name = TextUtils.isEmpty(result.getAlias()) ? result.getName() :
                                                result.getAlias();
                                        final String userName =
                                                result.getUserId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId()) ? context
                                                        .getString(R.string.rce_file_transfer) : name;
                                        final String userPortraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(result);
                                        final UserInfo userInfo = new UserInfo(result.getUserId(), userName, Uri.parse(userPortraitUrl));

                                        List<UserInfo> userInfos = new ArrayList<>();
                                        userInfos.add(userInfo);
                                        contactInfoCallback.getContactCardInfoCallback(userInfos);
                                    } else {
                                        contactInfoCallback.getContactCardInfoCallback(null);
                                    }
                                }
                            });
                        }
                    }
                },
                        //设置展示联系人名片的点击光标跳转到信息展示界面
                        new IContactCardClickListener() {
                            @Override
                            public void onContactCardClick(View view, ContactMessage message) {
                                // Cards with an empty id do nothing. The file-transfer robot opens
                                // its own detail page carrying only the portrait. Any other id
                                // opens the user detail page with the id, the name and FROM_FRIEND
                                // set to false.
                                if (!TextUtils.isEmpty(message.getId())) {
                                    Intent intent = new Intent();
                                    intent.putExtra(Const.PORTRAIT, message.getImgUrl());
                                    if (message.getId().equals(
                                            FeatureConfigManager.getInstance().getFileTransferRobotId())) {//文件助手
                                        intent.setClass(view.getContext(), FileHelperDetailActivity.class);
                                    } else {
                                        intent.setClass(view.getContext(), UserDetailActivity.class);
                                        intent.putExtra(Const.USER_ID, message.getId())
                                                .putExtra(Const.USER_NAME, message.getName())
                                                .putExtra(Const.FROM_FRIEND, false);
                                    }
                                    view.getContext().startActivity(intent);
                                }
                            }
                        }));

        // Timestamps for double-click detection. Index 0 holds the previous click and index 1 the
        // latest. The array is captured by the click listener, so it is shared by message clicks
        // in every conversation.
        final long[] mHits = new long[2];
        IMTask.IMKitApi.setConversationClickListener(new RongIM.ConversationClickListener() {
            @Override
            public boolean onUserPortraitClick(final Context context, final Conversation.ConversationType conversationType,
                    final UserInfo user, final String targetId) {
                // Returns true at once, so the kit does not handle the tap itself. User details
                // open only after the staff lookup succeeds. Robots and users with no staff info
                // open nothing.
                UserTask.getInstance().getStaffInfo(user.getUserId(), new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(final StaffInfo staffInfo) {
                        if (staffInfo != null && staffInfo.getUserType() != UserType.ROBOT) {
                            // In groups, the member's group nickname is refreshed from the server
                            // alongside opening the page. On success the kit's group-user cache is
                            // updated and a GroupMemberInfoUpdateEvent is posted with the group
                            // id, user id and nickname. The detail page does not wait for this
                            // refresh.
                            if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                                // 打开用户信息页面前尝试刷新用户群昵称
                                GroupTask.getInstance().getGroupMemberNickNameFromServer(targetId, staffInfo.getUserId(),
                                        new SimpleResultCallback<GroupSingleMemberInfo>() {
                                            @Override
                                            public void onSuccessOnUiThread(GroupSingleMemberInfo result) {
                                                GroupUserInfo groupUserInfo = GroupTask.getInstance().getGroupUserInfo(staffInfo,
                                                        result);

                                                if (groupUserInfo != null) {
                                                    IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
                                                    EventBus.getDefault().post(
                                                            new Event.GroupMemberInfoUpdateEvent(groupUserInfo.getGroupId(),
                                                                    groupUserInfo.getUserId(), groupUserInfo.getNickname()));
                                                }
                                            }
                                        });
                            }

                            Intent intent = new Intent(context, UserDetailActivity.class);
                            intent.putExtra(Const.USER_ID, user.getUserId());
                            context.startActivity(intent);
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String targetId) {
                // Returning true consumes the long press, so no @ mention is inserted. This check
                // applies only to group conversations, where targetId is the group id.
                if (conversationType == Conversation.ConversationType.GROUP) {
                    // 如果是全局禁言，没有加入白名单或者在黑名单，那拦截@消息，不让@
                    GroupTask.GroupMuteStatus groupMuteStatus = GroupTask.getInstance().getGroupMuteStatus(targetId);
                    GroupMemberInfo groupMember = GroupTask.getInstance().getGroupMemberFromDb(targetId, userInfo.getUserId());
                    // Under group-wide mute, only whitelisted members can be mentioned. Without
                    // group-wide mute, only blacklisted members are blocked. For example, a normal
                    // member returns true under MUTE_ON, but false when the group is not muted.
                    if (groupMuteStatus == GroupTask.GroupMuteStatus.MUTE_ON
                            && groupMember.getMemberMuteStatus() != GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                        return true;
                    } else if (groupMember.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                        return true;
                    }
                }

                // Non-group conversations and members who may be mentioned return false, so the
                // kit goes on with its normal long-press handling.
                return false;
            }

            @Override
            public boolean onMessageClick(Context context, View view, Message message) {
                boolean isEventDone = false;

                // File messages are sent to the activity in this app's package that handles the
                // openFile action. The intent carries the content, the full message and the
                // current transfer progress.
                if (message.getContent() instanceof FileMessage) {
                    Intent intent = new Intent("cn.rongcloud.rce.openFile");
                    intent.setPackage(view.getContext().getPackageName());
                    intent.putExtra(Const.FILE_MESSAGE, message.getContent());
                    intent.putExtra(Const.MESSAGE, message);
                    intent.putExtra(Const.PROGRESS, ((FileMessage)message.getContent()).progress);
                    view.getContext().startActivity(intent);
                    isEventDone = true;
                } else if (message.getContent() instanceof ImageMessage) {
                    // Images open the conversation picture pager with the message as its only
                    // extra.
                    Intent intent = new Intent(context.getApplicationContext(), ConversationPicturesPagerActivity.class);
                    intent.putExtra(Const.MESSAGE, message);
                    view.getContext().startActivity(intent);
                    isEventDone = true;
                } else {
                    // 拦截双击查看大图展示
                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                    if (mHits[0] >= (mHits[mHits.length - 1] - 500)) {
                        // Only text and group-notice messages zoom. A double click on any other
                        // type still updates the click history but returns false.
                        if (message.getContent() instanceof TextMessage || message.getContent() instanceof GroupNoticeMessage) {
                            Intent intent = new Intent(context, MessageZoomActivity.class);
                            intent.putExtra("MessageAmplification", message);
                            context.startActivity(intent);
                            // The fade transition can only be applied through an Activity, so
                            // other contexts open the zoom screen with the default animation.
                            if (context instanceof Activity) {
                                ((Activity)context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }

                            isEventDone = true;
                        }
                    }
                }

                // True tells the kit the click was handled here. False lets the kit apply its own
                // click behavior.
                return isEventDone;
            }

            @Override
            public boolean onMessageLinkClick(Context context, String link, Message message) {
                // False leaves link handling entirely to the kit.
                return false;
            }

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                // False leaves long-click handling to the kit.
                return false;
            }
        });

        IMTask.IMKitApi.setMessageInterceptor(new RongIM.MessageInterceptor() {
            @Override
            public boolean intercept(Message message) {
                // Only a join-verification notice whose action is CLEAR_UNREAD is consumed. It is
                // deleted locally by its message id, and true is returned. Every other message
                // returns false and continues normally.
                boolean is = false;

                if (message.getContent() instanceof GroupJoinVerifyNotifyMessage) {
                    GroupJoinVerifyNotifyMessage content = (GroupJoinVerifyNotifyMessage)message.getContent();
                    if (content.getActionType() == GroupJoinVerifyNotifyMessage.GroupReceiverActionType.CLEAR_UNREAD) {
                        int[] deleteMessageIds = {message.getMessageId()};

                        // The delete callback is null, so the result of the deletion is not
                        // observed.
                        IMTask.IMKitApi.deleteMessages(deleteMessageIds, null);
                        is = true;
                    }
                }

                return is;
            }
        });

        setMessageItemLongClickAction(context);

        CallContext.init(context);
    }

    /**
     * Scans the registered modules, matching the kit's default module by type and the other two by
     * simple class name, which needs no reference to their classes. If a default module is found,
     * it is replaced by RceExtensionModule. When the emoticon feature is off, the module matched
     * as bqmmModule is unregistered. A null module list skips all of this.
     */
    private static void registerRceExtensionModule() {
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        IExtensionModule rongExtensionModule = null;
        IExtensionModule JrmfModule = null;
        IExtensionModule bqmmModule = null;
        if (moduleList != null) {
            for (IExtensionModule module : moduleList) {
                if (module instanceof DefaultExtensionModule) {
                    rongExtensionModule = module;
                } else if (module.getClass().getSimpleName().equals("JrmfExtensionModule")) {
                    JrmfModule = module;
                } else if (module.getClass().getSimpleName().equals("BQMMExtensionModule")) {
                    bqmmModule = module;
                }
            }

            // RceExtensionModule is itself a DefaultExtensionModule. On a repeated call it matches
            // the instanceof check and is swapped for a fresh instance, so no duplicate is
            // registered.
            if (rongExtensionModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(rongExtensionModule);
                RongExtensionManager.getInstance().registerExtensionModule(new RceExtensionModule());
            }

            if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_EMOTICON)) {
                RongExtensionManager.getInstance().unregisterExtensionModule(bqmmModule);
            }
        }
    }

    /**
     * 长按菜单：转发与复制群公告
     */
    private static void setMessageItemLongClickAction(final Context context) {
        // The forward action is shown for every message except notifications, voice messages, and
        // messages whose sending failed or was cancelled.
        MessageItemLongClickAction messageItemLongClickAction =
                new MessageItemLongClickAction.Builder().titleResId(R.string.rce_forward_message).showFilter(
                        new MessageItemLongClickAction.Filter() {
                            @Override
                            public boolean filter(UIMessage message) {
                                MessageContent content = message.getContent();
                                return !(content instanceof NotificationMessage) && !(content instanceof VoiceMessage)
                                        && message.getSentStatus() != Message.SentStatus.FAILED
                                        && message.getSentStatus() != Message.SentStatus.CANCELED;
                            }
                        }).actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage message) {

                        // 群公告以文本消息形式转发
                        Message forwardMsg;
                        // Group notices are forwarded as a plain TextMessage built from the notice
                        // text, with the original target id and conversation type. Any other
                        // message is forwarded as it is.
                        if (message.getContent() instanceof GroupNoticeMessage) {
                            TextMessage textMessage = TextMessage.obtain(((GroupNoticeMessage)message.getContent()).getContent());
                            forwardMsg = Message.obtain(message.getTargetId(), message.getConversationType(), textMessage);
                        } else {
                            forwardMsg = message.getMessage();
                        }

                        Intent forwardIntent = new Intent(context, ForwardActivity.class);
                        //单条转发置为true
                        forwardIntent.putExtra(ForwardExtras.SINGLE_TRANSMIT, true);
                        forwardIntent.putExtra(ForwardExtras.MESSAGE, forwardMsg);

                        context.startActivity(forwardIntent);
                        return true;
                    }
                }).build();

        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(messageItemLongClickAction, 1);

        // copy群公告通知
        MessageItemLongClickAction clipboardAction =
                new MessageItemLongClickAction.Builder().titleResId(io.rong.imkit.R.string.rc_dialog_item_message_copy)
                        .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                            @Override
                            public boolean onMessageItemLongClick(Context context, UIMessage uiMessage) {
                                // The copied text is the localized group-notice prefix followed by
                                // the notice body. The cast holds because the filter below shows
                                // this action only for GroupNoticeMessage.
                                ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                                cmb.setText(RceApp.application.getString(R.string.rce_group_notice_all)
                                        + ((GroupNoticeMessage)uiMessage.getContent()).getContent());
                                return true;
                            }
                        }).showFilter(new MessageItemLongClickAction.Filter() {
                            @Override
                            public boolean filter(UIMessage message) {
                                return message.getContent() instanceof GroupNoticeMessage;
                            }
                        }).build();

        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(clipboardAction, 1);
    }

    /**
     * Maps an error code to a user-facing string from the given context. Any code not tested in
     * these branches returns null, so callers must handle null. Some codes share one text:
     * USER_NOT_FOUND and STAFF_NOT_FOUND both give the account-not-exist message, and a wrong or
     * expired verify code both give the invalid-code message.
     */
    public static String getReminderMessage(RceErrorCode code, Context context) {
        if (code.equals(RceErrorCode.NOT_PERMITTED)) {
            return context.getString(R.string.rce_not_permitted);
        } else if (code.equals(RceErrorCode.NOT_SUPPORT)) {
            return context.getString(R.string.rce_not_support);
        } else if (code.equals(RceErrorCode.MISC_FAILURE)) {
            return context.getString(R.string.rce_misc_failure);
        } else if (code.equals(RceErrorCode.NOT_IMPLEMENT)) {
            return context.getString(R.string.rce_not_implementation);
        } else if (code.equals(RceErrorCode.RONG_SERVER_FAILURE)) {
            return context.getString(R.string.rce_service_unavailable);
        } else if (code.equals(RceErrorCode.INVALID_PARAMETER)) {
            return context.getString(R.string.rce_invalid_parameter);
        } else if (code.equals(RceErrorCode.USER_NOT_FOUND) || code.equals(RceErrorCode.STAFF_NOT_FOUND)) {
            return context.getString(R.string.rce_account_not_exist);
        } else if (code.equals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH)) {
            return context.getString(R.string.rce_login_password_error);
        } else if (code.equals(RceErrorCode.USER_UNAUTHORIZED)) {
            return context.getString(R.string.rce_user_unauthorized);
        } else if (code.equals(RceErrorCode.USER_NO_LOGIN)) {
            return context.getString(R.string.rce_user_not_login);
        } else if (code.equals(RceErrorCode.USER_DISABLED)) {
            return context.getString(R.string.rce_user_disabled);
        } else if (code.equals(RceErrorCode.USER_BLOCKED)) {
            return context.getString(R.string.rce_account_forbidden);
        } else if (code.equals(RceErrorCode.USER_SEND_CODE_OVER_FREQUENCY)) {
            return context.getString(R.string.rce_request_frequency);
        } else if (code.equals(RceErrorCode.USER_INVALID_PHONE_NUMBER)) {
            return context.getString(R.string.rce_phone_number_format_error);
        } else if (code.equals(RceErrorCode.USER_VERIFY_CODE_ERROR) || code.equals(RceErrorCode.USER_VERIFY_CODE_OVER_TIME)) {
            return context.getString(R.string.rce_verify_code_invalid);
        } else if (code == RceErrorCode.USER_NAME_INVALID_FORMAT) {
            return context.getString(R.string.rce_register_invalid_name);
        } else if (code.equals(RceErrorCode.NETWORK_ERROR)) {
            return context.getString(R.string.rce_network_error);
        } else if (code.equals(RceErrorCode.USER_ACCOUNT_LOCKED)) {
            return context.getString(R.string.rce_account_locked);
        } else if (code.equals(RceErrorCode.UNKNOWN)) {
            return context.getString(R.string.rce_unknown_error);
        } else if (code.equals(RceErrorCode.USER_GET_IM_TOKEN_FAILURE)) {
            return context.getString(R.string.rce_network_error2);
        }

        return null;
    }

    /**
     * Callback for a more-actions click on a message item; it receives the UIMessage that was
     * clicked.
     */
    public interface MoreActionClickListener {
        void onMoreActionClick(UIMessage message);
    }
}
