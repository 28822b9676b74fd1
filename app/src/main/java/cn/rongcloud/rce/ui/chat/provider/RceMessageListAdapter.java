/*
 * Renders each chat message row, extending the library adapter with a multi-select mode,
 * read-receipt labels and a localized name for the file-transfer contact card. bindView resolves a
 * message provider and ProviderTag for the row's content, inflates and binds the provider's view,
 * and wires the click handlers. It then resets visibility and fills in read receipts for sent
 * messages, the sender name and avatar, the time label and the checkbox. The selection flags and
 * the forward and delete buttons come from outside through setShowCheckbox,
 * setMultipleChoiceStatus and setView. Every toggle of a row's checked flag re-runs hasChecked to
 * enable or disable both buttons. Group read-receipt counts come from memberCount, which stays 0
 * until setMemberCount is called.
 */
package cn.rongcloud.rce.ui.chat.provider;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.rongcloud.contactcard.message.ContactMessage;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;

import io.rong.calllib.message.CallSTerminateMessage;
import io.rong.common.RLog;
import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.ConversationKey;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.DebouncedOnClickListener;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.message.RealTimeLocationJoinMessage;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Row views carry their ViewHolder in the view tag and are bound again for other messages, so each
 * bind resets visibility and replaces listeners rather than relying on the previous state of the
 * row.
 */
public class RceMessageListAdapter extends MessageListAdapter {

    private static final String TAG = "RceMessageListAdapter";
    /**
     * Context from the constructor; it is passed to conversation listeners on clicks and used to
     * read the read-receipt flag and the file-transfer label string.
     */
    private Context mContext;
    /**
     * True while the list shows selection checkboxes; bindView and the click handlers read it on
     * each bind and tap.
     */
    private boolean isShowCheckbox;

    /**
     * Separate from isShowCheckbox: a tap on a message's content toggles its selection through the
     * touch listener only while this is true.
     */
    private boolean isMultipleChoiceStatus = false;

    /**
     * Both buttons stay null until setView supplies them, and setButtonEnable uses them directly,
     * so setView has to run before any row's checked flag is toggled.
     */
    private Button forward_all;
    private Button delete_all;
    /**
     * One less than the value given to setMemberCount; it is the starting unread count for group
     * read receipts.
     */
    private int memberCount;

    public RceMessageListAdapter(Context context) {
        super(context);
        mContext = context;
    }


    /**
     * Returns false only for notification-style contents (information, group member change, group
     * notify, recall, real-time location start and join, call terminated), so those rows never get
     * a checkbox. A null message or null content still yields true.
     */
    private boolean allowShowCheckButton(Message message) {
        if (message != null) {
            MessageContent messageContent = message.getContent();
            if (messageContent != null && (
                    messageContent instanceof InformationNotificationMessage
                            || messageContent instanceof GroupMemberChangedNotifyMessage
                            || messageContent instanceof GroupNotifyMessage
                            || messageContent instanceof RecallNotificationMessage
                            || messageContent instanceof RealTimeLocationStartMessage
                            || messageContent instanceof CallSTerminateMessage
                            || messageContent instanceof RealTimeLocationJoinMessage
            )) {
                return false;
            }
        }
        return true;
    }

    /**
     * 绑定各个控件的点击事件
     */
    private void bindViewClickEvent(final View v, final View contentView, final int position, final UIMessage data) {

        // The holder stored on the row view supplies the checkbox, avatar and warning views whose
        // listeners are replaced below on every bind.
        final ViewHolder holder = (ViewHolder) v.getTag();
        // Flips the row's checked flag, mirrors it on the checkbox and refreshes the forward and
        // delete buttons; does nothing unless checkboxes are shown.
        View.OnClickListener checkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowCheckbox()) {
                    if (!data.isChecked()) {
                        data.setChecked(true);
                    } else {
                        data.setChecked(false);
                    }
                    holder.message_check.setChecked(data.isChecked());
                    setButtonEnable(hasChecked());

                }

            }
        };
        // Consumes ACTION_UP while multiple-choice status is on, so the content's click listener
        // does not fire and the tap toggles selection instead. Other events, and every event when
        // multiple-choice status is off, return false and fall through to normal click handling.
        View.OnTouchListener checkTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean bReturn = false;
                if (isMultipleChoiceStatus() && event.getAction() == MotionEvent.ACTION_UP) {
                    bReturn = true;
                    if (!data.isChecked()) {
                        data.setChecked(true);
                    } else {
                        data.setChecked(false);
                    }
                    holder.message_check.setChecked(data.isChecked());
                    setButtonEnable(hasChecked());
                }
                return bReturn;
            }
        };

        // A behavior listener takes precedence over a click listener, and only one of them is
        // asked. The provider handles the click only when that listener returns false or neither
        // listener exists.
        View.OnClickListener messageClickListener = new View.OnClickListener() { // 消息点击事件

            @Override
            public void onClick(View v) {
                boolean bDealed = false;
                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    bDealed = RongContext.getInstance().getConversationBehaviorListener().onMessageClick(mContext, v, data.getMessage());
                } else if (RongContext.getInstance().getConversationClickListener() != null) {
                    bDealed = RongContext.getInstance().getConversationClickListener().onMessageClick(mContext, v, data.getMessage());
                }

                if (!bDealed) {
                    IContainerItemProvider.MessageProvider provider;
                    // Evaluate rows are routed to the evaluate provider rather than the template
                    // registered for the content class, the same provider choice bindView makes.
                    if (getNeedEvaluate(data)) {
                        provider = RongContext.getInstance().getEvaluateProvider();
                    } else {
                        provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
                    }
                    if (provider != null) {
                        provider.onItemClick(v, position, data.getContent(), data);
                    }
                }
            }
        };

        // Does nothing while checkboxes are shown, yet returns true in every case, so the long
        // press is always consumed.
        View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isShowCheckbox()) {
                	boolean bDealed = false;
                	if (RongContext.getInstance().getConversationBehaviorListener() != null) 
                	{
                		bDealed = RongContext.getInstance().getConversationBehaviorListener().onMessageLongClick(mContext, v, data.getMessage());
                	}
                	else if (RongContext.getInstance().getConversationClickListener() != null) 
                	{
                		bDealed = RongContext.getInstance().getConversationClickListener().onMessageLongClick(mContext, v, data.getMessage());
                	}
                	if(!bDealed)
                	{
                		IContainerItemProvider.MessageProvider provider;
						if (getNeedEvaluate(data)) {
							provider = RongContext.getInstance().getEvaluateProvider();
						} else {
							provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
						}
						if (provider != null) {
							provider.onItemLongClick(v, position, data.getContent(), data);
						}
                	}
                 
                }
                return true;
            }
        };

        // Looks the sender up in the user cache, or builds a bare UserInfo holding only the sender
        // id when the cache has none; an empty sender id passes null. The click-listener variant
        // also receives the conversation target id.
        View.OnClickListener avatarClickListener = new View.OnClickListener() {        //头像点击事件
            @Override
            public void onClick(View v) {
                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    UserInfo userInfo = null;
                    if (!TextUtils.isEmpty(data.getSenderUserId())) {
                        userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
                        if (userInfo == null) {
                            userInfo = new UserInfo(data.getSenderUserId(), null, null);
                        }
                    }
                    RongContext.getInstance().getConversationBehaviorListener().onUserPortraitClick(mContext, data.getConversationType(), userInfo);
                } else if (RongContext.getInstance().getConversationClickListener() != null) {
                    UserInfo userInfo = null;
                    if (!TextUtils.isEmpty(data.getSenderUserId())) {
                        userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
                        if (userInfo == null) {
                            userInfo = new UserInfo(data.getSenderUserId(), null, null);
                        }
                    }
                    RongContext.getInstance().getConversationClickListener().onUserPortraitClick(mContext, data.getConversationType(), userInfo, data.getTargetId());
                }
            }
        };

        // For sent messages the result is whatever the first present listener returns, or true
        // when there is none. For received messages both listeners may be asked in turn. A group
        // or discussion sender is mentioned only when neither listener claimed the press and the
        // mention resource flag is on.
        View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UserInfo userInfo = null;
                if (!TextUtils.isEmpty(data.getSenderUserId())) {
                    userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
                    if (userInfo == null) {
                        userInfo = new UserInfo(data.getSenderUserId(), null, null);
                    }
                }
                boolean isDealt = false;
                // The direction decides which listener chain runs. A listener result from a
                // received message never becomes the return value.
                if (data.getMessageDirection().equals(Message.MessageDirection.SEND)) {
                    if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                        isDealt = RongContext.getInstance().getConversationBehaviorListener().onUserPortraitLongClick(mContext, data.getConversationType(), userInfo);
                    } else if (RongContext.getInstance().getConversationClickListener() != null) {
                        isDealt = RongContext.getInstance().getConversationClickListener().onUserPortraitLongClick(mContext, data.getConversationType(), userInfo, data.getTargetId());
                    } else {
                        isDealt = true;
                    }
                } else {
                    // 监听器已处理时不再 @ 成员，且返回 false
                    boolean listenerDealt = false;
                    if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                        listenerDealt = RongContext.getInstance().getConversationBehaviorListener().onUserPortraitLongClick(mContext, data.getConversationType(), userInfo);
                    }

                    if (!listenerDealt && RongContext.getInstance().getConversationClickListener() != null) {
                        listenerDealt = RongContext.getInstance().getConversationClickListener().onUserPortraitLongClick(mContext, data.getConversationType(), userInfo, data.getTargetId());
                    }

                    // The mention applies only in GROUP and DISCUSSION conversations; in other
                    // conversation types isDealt stays false even with the flag on.
                    if (!listenerDealt && RongContext.getInstance().getResources().getBoolean(R.bool.rc_enable_mentioned_message)) {
                        if ((data.getConversationType().equals(Conversation.ConversationType.GROUP)
                                || data.getConversationType().equals(Conversation.ConversationType.DISCUSSION))) {
                            RongMentionManager.getInstance().mentionMember(data.getConversationType(), data.getTargetId(), data.getSenderUserId());
                            isDealt = true;
                        }
                    }
                }
                return isDealt;
            }
        };

        // Selectable rows in checkbox mode get no avatar click or long-click handlers in this
        // branch. Taps on the avatars or on the row itself toggle selection.
        if (isShowCheckbox()
                && allowShowCheckButton(data.getMessage())
                ) {
            contentView.setOnClickListener(messageClickListener);
            contentView.setOnTouchListener(checkTouchListener);
            v.setOnClickListener(checkClickListener);
            holder.rightIconView.setOnClickListener(checkClickListener);
            holder.leftIconView.setOnClickListener(checkClickListener);
        } else {
            // The row-level check listener is attached here as well. It acts only while
            // isShowCheckbox is true, which covers notification rows in checkbox mode.
            v.setOnClickListener(checkClickListener);
            contentView.setOnClickListener(messageClickListener);
            contentView.setOnLongClickListener(messageLongClickListener);
            holder.rightIconView.setOnClickListener(avatarClickListener);
            holder.leftIconView.setOnClickListener(avatarClickListener);
            holder.rightIconView.setOnLongClickListener(avatarLongClickListener);
            holder.leftIconView.setOnLongClickListener(avatarLongClickListener);
        }

        // Debounced so that rapid repeated taps on the send-failure icon do not reach the item
        // handler several times. Nothing happens when no handler is registered.
        holder.warning.setOnClickListener(new DebouncedOnClickListener() { // 发送出错的处理
            @Override
            public void onDebouncedClick(View v) {
                if (getItemHandlerListener() != null) {
                    getItemHandlerListener().onWarningViewClick(position, data.getMessage(), v);
                }
            }

        });

    }

    /**
     * 绑定用户信息
     */
    private void displayUserInfo(ViewHolder holder, UIMessage data) {
        String name = null;
        String portraitUri = null;
        UserInfo userInfo = null;
        int defaultPortrait = 0;

        // UserInfo is taken in order from the UIMessage, then from the message content, then from
        // the shared user cache; the first non-null one wins.
        userInfo = data.getUserInfo();
        if (userInfo == null && data.getMessage().getContent() != null)
            userInfo = data.getMessage().getContent().getUserInfo();
        if (userInfo == null)
            userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());

        if (userInfo != null) {
            name = userInfo.getName();
            if (userInfo.getPortraitUri() != null)
                portraitUri = userInfo.getPortraitUri().toString();

            // In groups, a cached group entry replaces the user name with its nickname whenever
            // the entry exists, even when that nickname is null.
            if (data.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                GroupUserInfo groupUserInfo = RongUserInfoManager.getInstance().getGroupUserInfo(data.getTargetId(), data
                        .getSenderUserId());
                if (groupUserInfo != null) {
                    name = groupUserInfo.getNickname();
                }
            }
        } else {
            // Without any user info the sender id is shown as the name, and public-service
            // conversations take the portrait from the cached service profile if one is present.
            name = data.getSenderUserId();
            if (data.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
                    || data.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
                ConversationKey conversationKey = ConversationKey.obtain(data.getTargetId(), data
                        .getConversationType());
                PublicServiceProfile publicServiceInfo = RongContext.getInstance().getPublicServiceInfoFromCache(conversationKey.getKey());
                if (publicServiceInfo != null && publicServiceInfo.getPortraitUri() != null)
                    portraitUri = publicServiceInfo.getPortraitUri().toString();
            }
        }

        holder.nameView.setText(name);
        // Both avatars receive the same image and a default of 0; setViewVisibility decides which
        // avatar is visible.
        holder.rightIconView.setAvatar(portraitUri, defaultPortrait);
        holder.leftIconView.setAvatar(portraitUri, defaultPortrait);
    }


    /**
     * 根据消息方向和 ProviderTag 设置各控件的显示与位置
     */
    private void setViewVisibility(ViewHolder holder, UIMessage data, ProviderTag providerTag) {

        // The checkbox is neither focusable nor clickable, so taps reach the row's own listeners,
        // which change the checked flag and then update the checkbox.
        holder.message_check.setFocusable(false);
        holder.message_check.setClickable(false);
        // A hidden tag collapses the row and zeroes its padding. The visible branch restores 8dp
        // horizontal and 6dp vertical padding, because the same layout may have been collapsed by
        // an earlier hidden row.
        if (providerTag.hide()) {
            holder.contentView.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.GONE);
            holder.leftIconView.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
            holder.layoutItem.setVisibility(View.GONE);
            holder.layoutItem.setPadding(0, 0, 0, 0);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.layoutItem.setVisibility(View.VISIBLE);
            holder.layoutItem.setPadding(RongUtils.dip2px(8), RongUtils.dip2px(6), RongUtils.dip2px(8), RongUtils.dip2px(6));
        }

        if (!providerTag.showPortrait()) {
            holder.leftIconView.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
        }

        // All status and receipt indicators start hidden on every bind; later code here and in
        // updateReadReceiptView turns on only those that apply.
        holder.progressBar.setVisibility(View.GONE);
        holder.warning.setVisibility(View.GONE);
        holder.readReceipt.setVisibility(View.GONE);
        holder.readReceiptRequest.setVisibility(View.GONE);
        holder.readReceiptStatus.setVisibility(View.GONE);

        if (data.getMessageDirection() == Message.MessageDirection.SEND) {

            // At most one indicator appears: progress for SENDING when the tag allows it, or a
            // warning for FAILED when the tag allows it. All other statuses leave both hidden.
            if (data.getSentStatus() == Message.SentStatus.SENDING && providerTag.showProgress()) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else if (data.getSentStatus() == Message.SentStatus.FAILED && providerTag.showWarning()) {
                holder.warning.setVisibility(View.VISIBLE);
            } else if (data.getSentStatus() == Message.SentStatus.SENT) {
                holder.progressBar.setVisibility(View.GONE);
                holder.warning.setVisibility(View.GONE);
            }

            if (providerTag.showPortrait()) {
                holder.rightIconView.setVisibility(View.VISIBLE);
                holder.leftIconView.setVisibility(View.GONE);
            }

            // Sent messages align right unless the tag centers them; centered content also gets a
            // transparent background.
            if (!providerTag.centerInHorizontal()) {
                setGravity(holder.layout, Gravity.RIGHT);
                holder.contentView.containerViewRight();
                holder.nameView.setGravity(Gravity.RIGHT);
            } else {
                setGravity(holder.layout, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                holder.contentView.containerViewCenter();
                holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.contentView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            // Own messages never show a sender name.
            holder.nameView.setVisibility(View.GONE);
        } else {

            if (providerTag.showPortrait()) {
                holder.rightIconView.setVisibility(View.GONE);
                holder.leftIconView.setVisibility(View.VISIBLE);
            }

           
             if (!providerTag.centerInHorizontal()) {
                setGravity(holder.layout, Gravity.LEFT);
                holder.contentView.containerViewLeft();
                holder.nameView.setGravity(Gravity.LEFT);
            } else {
                setGravity(holder.layout, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                holder.contentView.containerViewCenter();
                holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.contentView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }

            // Received messages show the sender name only outside private and public-service
            // conversations, and only when the tag asks for a summary with name.
            if (data.getConversationType() != Conversation.ConversationType.PRIVATE
                    && providerTag.showSummaryWithName() && data.getConversationType() != Conversation.ConversationType.PUBLIC_SERVICE
                    && data.getConversationType() != Conversation.ConversationType.APP_PUBLIC_SERVICE) {
                holder.nameView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scans every item and returns true as soon as the count of checked items is nonzero; an empty
     * list gives false. The scan runs on each toggle and on many binds, so its cost grows with the
     * list length.
     */
    public boolean hasChecked() {
        boolean bchecked = false;
        int checedCount = 0;
        for (int i = 0; i < getCount(); ++i) {
            if (getItem(i).isChecked()) {
                checedCount++;
            }
        }
        if (checedCount != 0) {
            bchecked = true;
        }
        return bchecked;

    }

    /**
     * Only text, voice, any media content, location, contact card and group notice messages may
     * carry a group read-receipt request. A null message or null content gives false.
     */
    @Override
    public boolean allowReadReceiptRequest(io.rong.imlib.model.Message message) {
        if (message != null) {
            MessageContent messageContent = message.getContent();
            if (messageContent != null && (
                    messageContent instanceof TextMessage                //文字消息
                            || messageContent instanceof VoiceMessage       //语音消息
                            || messageContent instanceof MediaMessageContent       //媒体消息
                            || messageContent instanceof LocationMessage       //位置
                            || messageContent instanceof ContactMessage       //名片
                            || messageContent instanceof GroupNoticeMessage         // 群公告
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called only for sent messages, after setViewVisibility has hidden all receipt views. Private
     * chats get a read or unread label. Groups and discussions get either a request button for the
     * newest own message within the request window, or a count of members who have not read it.
     */
    private void updateReadReceiptView(final View v, final ViewHolder holder, final UIMessage data, int position, ProviderTag tag) {
        // Tags the status view with the message UId so the asynchronous member-count callback can
        // tell whether the view has since been bound to another message.
        holder.readReceiptStatus.setTag(data.getUId());
        boolean isReadReceiptMessage = false;
        // Fallback values. If the boolean resource is missing, the exception skips both lookups,
        // leaving receipts off and the interval at 120 seconds.
        int readReceiptRequestInterval = 120;
        try {
            isReadReceiptMessage = mContext.getResources().getBoolean(R.bool.rc_read_receipt);
            RongContext rongContext = RongContext.getInstance();
            readReceiptRequestInterval = rongContext.getResources().getInteger(R.integer.rc_read_receipt_request_interval);
        } catch (Resources.NotFoundException e) {
            RceLog.e(TAG, "rc_read_receipt not configure in rc_config.xml");
            e.printStackTrace();
        }

        if (isReadReceiptMessage
                &&
                RongContext.getInstance().isReadReceiptConversationType(data.getConversationType())
                && data.getMessageDirection().equals(Message.MessageDirection.SEND)) {
            // 单聊时已读未读显示
            if (data.getConversationType().equals(Conversation.ConversationType.PRIVATE)) {
                if (data.getContent() != null) {
                    // The tag passed in is replaced by the one registered for the content class
                    // whenever content is present.
                    tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
                }
                if (tag != null && tag.showReadState()) {
                    //文件助手不显示已读状态
                    if (!data.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                        // Skipped for the file-transfer robot target. READ shows the read text and
                        // SENT the unread text; other sent statuses leave the label visible with
                        // its text and color unchanged.
                        holder.readReceipt.setVisibility(View.VISIBLE);
                        if (data.getSentStatus().equals(Message.SentStatus.READ)) {
                            holder.readReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.readReceipt.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_private_read));
                            holder.readReceipt.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.color_gray_text));
                        } else if (data.getSentStatus().equals(Message.SentStatus.SENT)) {
                            holder.readReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.readReceipt.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_private_unread));
                            holder.readReceipt.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                        }
                    }
                }
            } else if (data.getConversationType().equals(Conversation.ConversationType.GROUP)
                    || data.getConversationType().equals(Conversation.ConversationType.DISCUSSION)) {
                //群聊判断是否允许发送已读未读回执
                if (allowReadReceiptRequest(data.getMessage()) && !TextUtils.isEmpty(data.getUId())) {
                    // Becomes false if any later row is a sent message, so only the newest own
                    // message can offer a receipt request.
                    boolean haveSentLast = true;

                    for (int i = position + 1; i < getCount(); i++) {

                        if (getItem(i).getMessageDirection() == Message.MessageDirection.SEND) {
                            haveSentLast = false;
                        }
                    }

                    //未超过请求间隔、且之后没有自己发的消息时显示请求回执
                    if ((System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime() - data.getSentTime()) < readReceiptRequestInterval * 1000 && haveSentLast
                            && (data.getReadReceiptInfo() == null || !data.getReadReceiptInfo().isReadReceiptMessage())) {

                        // Reached when the age (local time minus the server delta minus the send
                        // time, in milliseconds) is under the interval times 1000 and no receipt
                        // request is recorded. With the default 120, a message sent 90 s ago
                        // qualifies and one sent 150 s ago does not.
                        holder.readReceiptRequest.setVisibility(View.VISIBLE);
                        holder.readReceiptRequest.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.readReceiptRequest.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_request_unread_number));
                        holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                    } else if (data.getReadReceiptInfo() != null && data.getReadReceiptInfo().isReadReceiptMessage()) {
                        // The keys of the responder map are the ids of users who have read the
                        // message. A null or empty map means nobody has, so the full memberCount
                        // is shown as unread.
                        final HashMap<String, Long> userIdList = data.getReadReceiptInfo().getRespondUserIdList();
                        holder.readReceiptStatus.setVisibility(View.VISIBLE);
                        if (userIdList == null || userIdList.size() == 0) {
                            holder.readReceiptStatus.setText(String.format(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_unread_number), memberCount));
                            holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                        } else {
                            Set<String> keySet = userIdList.keySet();
                            final ArrayList<String> readReceiptUserIdList = new ArrayList<>(keySet);
                            // Asks GroupTask how many of those responders it counts for this
                            // group, then shows memberCount minus that number. With memberCount 9
                            // and a result of 9, the label reads all read and the view is made
                            // unclickable; a result of 4 shows 5 unread.
                            GroupTask.getInstance().membersCountInGroup(data.getTargetId(), readReceiptUserIdList, new SimpleResultCallback<Integer>() {
                                @Override
                                public void onSuccessOnUiThread(Integer result) {
                                    // Drops the result when the view's tag no longer matches this
                                    // message's UId, because the row has been bound to another
                                    // message in the meantime.
                                    if (!TextUtils.equals((String) holder.readReceiptStatus.getTag(), data.getUId())) {
                                        return;
                                    }
                                    int unreadCount = memberCount - result;
                                    if (unreadCount == 0) {
                                        holder.readReceiptStatus.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_all_read));
                                        holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.color_gray_text));
                                        holder.readReceiptStatus.setClickable(false);
                                    } else {
                                        holder.readReceiptStatus.setText(String.format(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_unread_number), unreadCount));
                                        holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        // Replaced on every bind. A tap sends a receipt request for this row's message, and on
        // success records it in the UIMessage, so later binds take the status branch instead of
        // offering the request again.
        holder.readReceiptRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIMClient.getInstance().sendReadReceiptRequest(data.getMessage(), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        ReadReceiptInfo readReceiptInfo = data.getReadReceiptInfo();
                        if (readReceiptInfo == null) {
                            readReceiptInfo = new ReadReceiptInfo();
                            data.setReadReceiptInfo(readReceiptInfo);
                        }

                        readReceiptInfo.setIsReadReceiptMessage(true);

                        // With memberCount 0, for example after setMemberCount(1) or before it is
                        // called, the status shows all read at once.
                        if (memberCount == 0) {
                            holder.readReceiptStatus.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_all_read));
                            holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.color_gray_text));
                            holder.readReceiptStatus.setClickable(false);
                        } else {
                            holder.readReceiptStatus.setText(String.format(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_unread_number), memberCount));
                            holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                        }

                        holder.readReceiptRequest.setVisibility(View.GONE);
                        holder.readReceiptStatus.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // A failed request is only logged, and the request button stays visible so
                        // it can be tapped again.
                        RLog.e(TAG, "sendReadReceiptRequest failed, errorCode = " + errorCode);
                    }
                });
            }
        });

        // Status taps are forwarded to the item handler together with the message, if a handler is
        // registered.
        holder.readReceiptStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getItemHandlerListener() != null) {
                    getItemHandlerListener().onReadReceiptStateClick(data.getMessage());
                }
            }
        });
    }

    /**
     * Returns early, with a log entry, when the data or holder is missing, when a non-evaluate row
     * has null content, or when no provider or tag can be resolved. An unregistered content class
     * falls back to the UnknownMessage provider and tag.
     */
    @Override
    protected void bindView(View v, final int position, final UIMessage data) {
        View contentView = null;
        IContainerItemProvider provider = null;
        ProviderTag tag = null;

        final ViewHolder holder = (ViewHolder) v.getTag();
        if (data == null) {
            return;
        }
        if (holder == null) {
            RLog.e("MessageListAdapter", "view holder is null !");
            return;
        }

        if (getNeedEvaluate(data)) {
            provider = RongContext.getInstance().getEvaluateProvider();
            tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
        } else {

            if (RongContext.getInstance() == null || data == null || data.getContent() == null) {
                RLog.e("MessageListAdapter", "Message is null !");
                return;
            }

            provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
            if (provider == null) {
                provider = RongContext.getInstance().getMessageTemplate(UnknownMessage.class);
                tag = RongContext.getInstance().getMessageProviderTag(UnknownMessage.class);
            } else {
                tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
            }

            if (provider == null) {
                RLog.e("MessageListAdapter", data.getObjectName() + " message provider not found !");
                return;
            }
        }

        if (tag == null) {
            RLog.e("MessageListAdapter", "Can not find ProviderTag for " + data.getObjectName());
            return;
        }


        // The content object itself is renamed, so the localized label is what the provider binds,
        // and it stays on this content object for later binds.
        if (data.getContent() instanceof ContactMessage) { //文件传输助手的名片显示本地化名称
            ContactMessage contactMessage = (ContactMessage) data.getContent();
            String fileId = FeatureConfigManager.getInstance().getFileTransferRobotId();
            if (contactMessage.getId().equals(fileId)) {
                contactMessage.setName(mContext.getString(cn.rongcloud.rce.R.string.rce_file_transfer));
            }
        }

        // The content container inflates the provider's view and returns it. The provider binds
        // data into that view before the listeners are attached to it.
        contentView = holder.contentView.inflate(provider);

        provider.bindView(contentView, position, data);

        bindViewClickEvent(v, contentView, position, data);

        // Visibility has to be reset before updateReadReceiptView, which only turns receipt views
        // on.
        setViewVisibility(holder, data, tag);
        if (data.getMessageDirection() == Message.MessageDirection.SEND) {
            updateReadReceiptView(contentView, holder, data, position, tag);
        }

        displayUserInfo(holder,data);


        if (tag.hide()) {
            holder.time.setVisibility(View.GONE);
        } else {


            // When timeGone is true this block is skipped, and the time view keeps whatever
            // visibility it already had.
            if(!timeGone) {
                final String time = RongDateUtils.getConversationFormatDate(data.getSentTime(), contentView.getContext());
                holder.time.setText(time);
                // The first row always shows its time. Later rows show it only when
                // RongDateUtils.isShowChatTime judges the gap between their send time and the
                // previous row's send time against the 180 threshold.
                if (position == 0) {
                    holder.time.setVisibility(View.VISIBLE);
                } else {
                    UIMessage preMessage = getItem(position - 1);

                    if (RongDateUtils.isShowChatTime(data.getSentTime(), preMessage.getSentTime(), 180)) {
                        holder.time.setVisibility(View.VISIBLE);
                    } else {
                        holder.time.setVisibility(View.GONE);
                    }
                }
            }

            // The checkbox is set from the stored checked flag, so selections survive when rows
            // are bound again.
            if (isShowCheckbox()
                    && allowShowCheckButton(data.getMessage())
            ) {
                holder.message_check.setVisibility(View.VISIBLE);
                holder.message_check.setChecked(data.isChecked());
            } else {

                holder.message_check.setVisibility(View.GONE);
            }
            // Buttons are refreshed on a bind only after setView has supplied both of them.
            if ((delete_all != null) && (forward_all != null)) {
                setButtonEnable(hasChecked());
            }


        }
    }

    /**
     * Supplies the forward-all and delete-all buttons, whose enabled state follows whether any row
     * is checked.
     */
    public void setView(Button forward_all, Button delete_all) {
        this.forward_all = forward_all;
        this.delete_all = delete_all;
    }

    /**
     * Only stores the flag; each row reflects it at its next bind.
     */
    public void setShowCheckbox(boolean isShowCheckbox) {
        this.isShowCheckbox = isShowCheckbox;
    }

    public boolean isShowCheckbox() {
        return isShowCheckbox;
    }

    public void setMultipleChoiceStatus(boolean isMultipleChoiceStatus) {
        this.isMultipleChoiceStatus = isMultipleChoiceStatus;
    }

    public boolean isMultipleChoiceStatus() {
        return isMultipleChoiceStatus;
    }

    /**
     * Enables both buttons with their enabled backgrounds, or disables both with the plain
     * backgrounds. Both buttons must be non-null.
     */
    public void setButtonEnable(boolean enable) {
        if (enable) {
            forward_all.setEnabled(true);
            delete_all.setEnabled(true);
            forward_all.setBackgroundResource(cn.rongcloud.rce.R.drawable.rce_multi_forward_enable);
            delete_all.setBackgroundResource(cn.rongcloud.rce.R.drawable.rce_multi_delete_enable);
        } else {
            forward_all.setEnabled(false);
            delete_all.setEnabled(false);
            forward_all.setBackgroundResource(cn.rongcloud.rce.R.drawable.rce_multi_forward);
            delete_all.setBackgroundResource(cn.rongcloud.rce.R.drawable.rce_multi_delete);
        }
    }

    /**
     * Pads all three receipt views once for each created row: left 0, top rce_dimen_size_20, right
     * and bottom rce_dimen_size_4, each truncated to whole pixels.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        View view = super.newView(context, position, group);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.readReceiptRequest.setPadding(0, (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_20), (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4), (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4));
        holder.readReceiptStatus.setPadding(0, (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_20), (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4), (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4));
        holder.readReceipt.setPadding(0, (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_20), (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4), (int) view.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4));
        return view;
    }

    /**
     * Stores one less than the given count. With 10 passed, group receipts start at 9 unread, and
     * a callback reporting 4 readers leaves 5.
     */
    public void setMemberCount(int count) {
        this.memberCount = count - 1;
    }
}
