/*
 * Renders each row of a chat message list and wires its interactions. For each row, bindView
 * resolves a message provider and ProviderTag from the content class, inflates and binds the
 * provider's content view, then attaches listeners. It then resets and applies layout from the
 * tag, draws read-receipt state for sent messages, fills in the name and avatar, and decides
 * whether to show the time header and selection checkbox. The listeners read the adapter's shared
 * state (multiSelectMode, touchSelectMode, groupMemberCount and the forward/delete buttons) when
 * an event fires, so a mode change reaches listeners at once, but checkbox visibility and listener
 * choice only change on a rebind.
 */
package cn.rongcloud.rce.ui.chat.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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
 * 会话界面消息列表适配器
 */
public class RceMessageListAdapter extends MessageListAdapter {

    /**
     * Kept for the host listener callbacks, for the read-receipt resource lookups and for the
     * file-transfer contact name in bindView.
     */
    private Context context;

    public RceMessageListAdapter(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * parentView is the row, whose tag is the ViewHolder; v is the provider's content view. This
     * is called on every bind, so each listener is rebuilt and captures the current position and
     * UIMessage rather than those of an earlier use of a recycled row.
     */
    private void bindMessageListeners(final View parentView, final View v, final int position, final UIMessage message) {
        final MessageListAdapter.ViewHolder holder = (MessageListAdapter.ViewHolder) parentView.getTag();
        // Acts only in multi-select mode, and otherwise does nothing. It flips the message's
        // checked flag, mirrors the flag into the checkbox, and recomputes the forward/delete
        // state by scanning the whole list.
        View.OnClickListener checklistener = new View.OnClickListener() {
            public void onClick(View MsgCheck) {
                if (getMultiSelectMode()) {
                    if (!message.isChecked()) {
                        message.setChecked(true);
                    } else {
                        message.setChecked(false);
                    }
                    holder.message_check.setChecked(message.isChecked());
                    setActionButtonsEnabled(hasCheckedMessages());
                }
            }
        };

        // Toggles selection on ACTION_UP only when touch-select mode is on. Returning true
        // consumes that UP, so the content view's click listener does not also fire for the same
        // tap. Every other event returns false and passes through.
        View.OnTouchListener ontouchlistener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (getTouchSelectMode() && event.getAction() == MotionEvent.ACTION_UP) {
                    if (!message.isChecked()) {
                        message.setChecked(true);
                    } else {
                        message.setChecked(false);
                    }
                    holder.message_check.setChecked(message.isChecked());
                    setActionButtonsEnabled(hasCheckedMessages());
                    return true;
                }
                return false;
            }
        };


        // Only one host listener is consulted: the behavior listener if registered, otherwise the
        // click listener. A true result means the host handled the tap. Otherwise it goes to the
        // evaluate provider (for messages needing evaluation) or to the template registered for
        // the content class.
        View.OnClickListener messageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean flag = false;
                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    flag = RongContext.getInstance().getConversationBehaviorListener().onMessageClick(context, v, message.getMessage());
                } else if (RongContext.getInstance().getConversationClickListener() != null) {
                    flag = RongContext.getInstance().getConversationClickListener().onMessageClick(context, v, message.getMessage());
                }

                if (!flag) {
                    IContainerItemProvider.MessageProvider messageTemplate = getNeedEvaluate(message) ? RongContext.getInstance().getEvaluateProvider()
                            : RongContext.getInstance().getMessageTemplate(message.getContent().getClass());
                    if (messageTemplate != null) {
                        messageTemplate.onItemClick(v, position, message.getContent(), message);
                    }
                } else {
                    return;
                }
            }
        };


        // In multi-select mode this skips all dispatch but still returns true, so a long press
        // never falls through to other handling. Host listeners take precedence in the same order
        // as for taps.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!getMultiSelectMode()) {
                    boolean flag = false;
                    if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                        flag = RongContext.getInstance().getConversationBehaviorListener().onMessageLongClick(context, v, message.getMessage());
                    } else if (RongContext.getInstance().getConversationClickListener() != null) {
                        flag = RongContext.getInstance().getConversationClickListener().onMessageLongClick(context, v, message.getMessage());
                    }
                    if (!flag) {

                        IContainerItemProvider.MessageProvider messageTemplate = getNeedEvaluate(message) ? RongContext.getInstance().getEvaluateProvider()
                                : RongContext.getInstance().getMessageTemplate(message.getContent().getClass());
                        if (messageTemplate != null) {
                            messageTemplate.onItemLongClick(v, position, message.getContent(), message);
                        }
                    } else {
                        return true;
                    }
                }
                return true;
            }
        };

        // When the sender id is known and not cached, a placeholder UserInfo carrying only the id
        // is passed, so the host still learns who was tapped. With an empty sender id, info stays
        // null. Only the click-listener variant also receives the conversation target id.
        View.OnClickListener portraitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                    UserInfo info = null;
                    if (!TextUtils.isEmpty(message.getSenderUserId())) {
                        info = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
                        if (info == null) {
                            info = new UserInfo(message.getSenderUserId(), null, null);
                        }
                    }
                    RongContext.getInstance().getConversationBehaviorListener().onUserPortraitClick(context, message.getConversationType(), info);
                } else if (RongContext.getInstance().getConversationClickListener() != null) {
                    UserInfo info = null;
                    if (!TextUtils.isEmpty(message.getSenderUserId())) {
                        info = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
                        if (info == null) {
                            info = new UserInfo(message.getSenderUserId(), null, null);
                        }
                    }
                    RongContext.getInstance().getConversationClickListener().onUserPortraitClick(context, message.getConversationType(), info, message.getTargetId());
                }
            }
        };

        // For the user's own messages, the result comes from the host listener, or is true when
        // none is registered. For others' messages, a declined long press can turn into an
        // @mention of the sender.
        View.OnLongClickListener portraitLongListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                boolean result = false;
                UserInfo info = null;
                if (!TextUtils.isEmpty(message.getSenderUserId())) {
                    info = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
                    if (info == null) {
                        info = new UserInfo(message.getSenderUserId(), null, null);
                    }
                }
                if (message.getMessageDirection().equals(Message.MessageDirection.SEND)) {
                    if (RongContext.getInstance().getConversationBehaviorListener() != null) {
                        result = RongContext.getInstance().getConversationBehaviorListener().onUserPortraitLongClick(context, message.getConversationType(), info);
                    } else if (RongContext.getInstance().getConversationClickListener() != null) {
                        result = RongContext.getInstance().getConversationClickListener().onUserPortraitLongClick(context, message.getConversationType(), info, message.getTargetId());
                    } else {
                        result = true;
                    }
                } else { //对方消息，@对话框
                    // Unlike the other listeners, this condition can ask both hosts. The click
                    // listener is also tried when the behavior listener exists but returns false.
                    if ((RongContext.getInstance().getConversationBehaviorListener() != null && RongContext.getInstance().getConversationBehaviorListener().
                            onUserPortraitLongClick(context, message.getConversationType(), info))
                            || (RongContext.getInstance().getConversationClickListener() != null && RongContext.getInstance().getConversationClickListener().
                            onUserPortraitLongClick(context, message.getConversationType(), info, message.getTargetId()))) {
                        result = true;
                    } else {
                        // Mentioning needs the rc_enable_mentioned_message flag and a group or
                        // discussion conversation. Otherwise the long press is reported as
                        // unhandled.
                        boolean isMentioned = RongContext.getInstance().getResources().getBoolean(R.bool.rc_enable_mentioned_message);
                        if (isMentioned && (message.getConversationType().equals(Conversation.ConversationType.GROUP)
                                || message.getConversationType().equals(Conversation.ConversationType.DISCUSSION))) {
                            RongMentionManager.getInstance().mentionMember(message.getConversationType(), message.getTargetId(), message.getSenderUserId());
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
                return result;
            }
        };


        // Rows are recycled and this branch does not remove listeners set by an earlier bind,
        // which is why each listener checks the current mode itself. Selectable rows in
        // multi-select get selection toggles on both avatars, and no long-click listeners are
        // assigned here.
        if (getMultiSelectMode() && isSelectableMessage(message.getMessage())) {
            v.setOnClickListener(messageListener);
            v.setOnTouchListener(ontouchlistener);
            holder.rightIconView.setOnClickListener(checklistener);
            holder.leftIconView.setOnClickListener(checklistener);
        } else {
            parentView.setOnClickListener(checklistener);
            v.setOnClickListener(messageListener);
            v.setOnLongClickListener(longClickListener);
            holder.rightIconView.setOnClickListener(portraitListener);
            holder.leftIconView.setOnClickListener(portraitListener);
            holder.rightIconView.setOnLongClickListener(portraitLongListener);
            holder.leftIconView.setOnLongClickListener(portraitLongListener);
        }

        // Clicks on the failed-send warning are debounced and forwarded with the row position to
        // the item handler listener, if one is set.
        holder.warning.setOnClickListener(new DebouncedOnClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (getItemHandlerListener() != null) {
                    getItemHandlerListener().onWarningViewClick(position, message.getMessage(), v);
                }
            }
        });
    }


    /**
     * Called from bindView only for sent messages, after applyProviderTag has hidden all three
     * receipt views; this method only ever makes them visible. The tag argument may be replaced
     * for private chats.
     */
    private void bindReadReceipt(final View v, final ViewHolder holder, final UIMessage data, final int position, ProviderTag tag) {
        boolean allowReadReceiptRequest = false;
        int interval = 120;
        // Defaults: no receipts, with a 120-second window. If the boolean lookup throws, nothing
        // is shown. If only the interval lookup throws, receipts stay enabled with interval 120.
        try {
            allowReadReceiptRequest = context.getResources().getBoolean(R.bool.rc_read_receipt);
            interval = RongContext.getInstance().getResources().getInteger(R.integer.rc_read_receipt_request_interval);

        } catch (Resources.NotFoundException e) {
            RceLog.e("RceMessageListAdapter", "rc_read_receipt not configure in rc_config.xml");
            e.printStackTrace();
        }
        // The conversation type must also be enabled for read receipts in RongContext.
        if (allowReadReceiptRequest && RongContext.getInstance().isReadReceiptConversationType(data.getConversationType())) {
            //message direction
            if (data.getMessageDirection().equals(Message.MessageDirection.SEND)) {

                if (data.getConversationType().equals(Conversation.ConversationType.PRIVATE)) {
                    if (data.getContent() != null) {
                        // The tag is looked up again from the content class. For content with no
                        // registered tag this yields null and shows nothing, even when bindView
                        // fell back to the UnknownMessage tag.
                        tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
                    }
                    // Private chats with the file-transfer robot never show read state. READ shows
                    // the read label, SENT shows the unread label, and SENDING or FAILED leave the
                    // view hidden.
                    if (tag != null && tag.showReadState() && !data.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                        holder.readReceipt.setVisibility(View.GONE);
                        if (data.getSentStatus().equals(Message.SentStatus.READ)) {
                            holder.readReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.readReceipt.setVisibility(View.VISIBLE);
                            holder.readReceipt.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_private_read));
                            holder.readReceipt.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.color_gray_text));
                        } else if (data.getSentStatus().equals(Message.SentStatus.SENT)) {
                            holder.readReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.readReceipt.setVisibility(View.VISIBLE);
                            holder.readReceipt.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_private_unread));
                            holder.readReceipt.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                        }
                    }

                } else if (data.getConversationType().equals(Conversation.ConversationType.GROUP) || data.getConversationType().equals(Conversation.ConversationType.DISCUSSION)) {
                    // message type
                    if (allowReadReceiptRequest(data.getMessage())) {
                        // Only messages whose content type passes allowReadReceiptRequest and
                        // whose UId is non-empty get group receipt UI.
                        if (!TextUtils.isEmpty(data.getUId())) {
                            boolean isLastSendMessage = true;
                            //Check whether the message is the last sent message.
                            for (int i = position + 1; i < getCount(); i++) {
                                if (getItem(i).getMessageDirection() == Message.MessageDirection.SEND) {
                                    isLastSendMessage = false;
                                    break;
                                }
                            }

                            // Age in ms is the current time minus the client delta minus sentTime,
                            // compared with interval seconds times 1000. Example: interval 120
                            // gives 120000 ms. A message 90 s old with no request yet shows the
                            // request button; at 130 s it does not.
                            if ((System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime() - data.getSentTime()) < interval * 1000 && isLastSendMessage
                                    && (data.getReadReceiptInfo() == null || data.getReadReceiptInfo().isReadReceiptMessage() == false)) {
                                holder.readReceiptRequest.setVisibility(View.VISIBLE);
                                holder.readReceiptRequest.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                holder.readReceiptRequest.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_request_unread_number));
                                holder.readReceiptRequest.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));

                            } else if (data.getReadReceiptInfo() != null && data.getReadReceiptInfo().isReadReceiptMessage()) {
                                final HashMap<String, Long> receiptResponse = data.getReadReceiptInfo().getRespondUserIdList();

                                holder.readReceiptStatus.setVisibility(View.VISIBLE);
                                if (receiptResponse == null || receiptResponse.size() == 0) {
                                    holder.readReceiptStatus.setText(String.format(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_unread_number), groupMemberCount));
                                    holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                                } else {

                                    Set<String> set = receiptResponse.keySet();
                                    ArrayList<String> members = new ArrayList<String>(set);
                                    // Asks GroupTask how many of the responders are still in the
                                    // group, so responders who have left are not counted. The
                                    // result arrives asynchronously on the UI thread.
                                    GroupTask.getInstance().membersCountInGroup(data.getTargetId(), members, new SimpleResultCallback<Integer>() {

                                        void updateUnreadCount(Integer readCount) {
                                            // bindView tags readReceiptStatus with the UIMessage
                                            // before calling this method. If the row was rebound
                                            // to another message while the lookup was pending, the
                                            // tags differ and the stale count is dropped.
                                            if (holder.readReceiptStatus.getTag() != data) {
                                                return;
                                            }
                                            // Example: groupMemberCount 9 and readCount 4 show "5
                                            // unread". A readCount of 9 gives 0, which shows the
                                            // all-read text and makes the status not clickable.
                                            int unreadCount = groupMemberCount - readCount;
                                            if (unreadCount == 0) {
                                                holder.readReceiptStatus.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_all_read));
                                                holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.color_gray_text));
                                                holder.readReceiptStatus.setClickable(false);
                                            } else {
                                                holder.readReceiptStatus.setText(String.format(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_unread_number), unreadCount));
                                                holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                                            }

                                        }

                                        @Override
                                        public void onSuccessOnUiThread(Integer readCount) {
                                            updateUnreadCount(readCount);
                                        }
                                    });

                                }
                            }
                        }
                    }
                }
            }
        }

        // Attached even when the request view stays hidden. On success, it marks the message's
        // ReadReceiptInfo (creating one if absent) so later binds take the status branch, then
        // swaps the request view for the status view.
        holder.readReceiptRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RongIMClient.getInstance().sendReadReceiptRequest(data.getMessage(), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        ReadReceiptInfo receiptInfo = data.getReadReceiptInfo();
                        if (receiptInfo == null) {
                            receiptInfo = new ReadReceiptInfo();
                            data.setReadReceiptInfo(receiptInfo);
                        }
                        receiptInfo.setIsReadReceiptMessage(true);
                        // A count of 0 means there are no other members, for example after
                        // setGroupMemberCount(1). It is also the value when setGroupMemberCount
                        // was never called, and it yields the all-read text at once.
                        if (groupMemberCount == 0) {
                            holder.readReceiptStatus.setText(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_all_read));
                            holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.color_gray_text));
                            holder.readReceiptStatus.setClickable(false);
                        } else {
                            holder.readReceiptStatus.setText(String.format(v.getResources().getString(cn.rongcloud.rce.R.string.rce_read_receipt_unread_number), groupMemberCount));
                            holder.readReceiptStatus.setTextColor(v.getContext().getResources().getColor(cn.rongcloud.rce.R.color.rc_read_receipt_status));
                        }

                        holder.readReceiptRequest.setVisibility(View.GONE);
                        holder.readReceiptStatus.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode error) {
                        // On failure this only logs, and the request view stays visible for
                        // another try.
                        RLog.e("RceMessageListAdapter", "sendReadReceiptRequest failed, errorCode = " + error);
                    }
                });
            }
        });

        // Taps on the status are forwarded to the item handler listener, if one is set.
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
     * 为每一条消息设置用户名和头像
     */
    private void bindNameAndAvatar(final MessageListAdapter.ViewHolder holder, final UIMessage data) {
        String name = null;
        String portraitUri = null;

        // The name source is chosen in order: the UIMessage's own UserInfo, then user info carried
        // in the content, then the user info cache by sender id.
        UserInfo userInfo = data.getUserInfo();

        if (userInfo == null && data.getMessage().getContent() != null) {
            userInfo = data.getMessage().getContent().getUserInfo();
        }

        if (userInfo == null) {
            userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
        }

        if (userInfo != null) {
            name = userInfo.getName();
            if (userInfo.getPortraitUri() != null) {
                portraitUri = userInfo.getPortraitUri().toString();
            }
            // In group conversations, a group user entry replaces the name with its nickname,
            // whatever that nickname holds.
            if (data.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                GroupUserInfo groupUserInfo = RongUserInfoManager.getInstance().getGroupUserInfo(data.getTargetId(), data.getSenderUserId());
                if (groupUserInfo != null) {
                    name = groupUserInfo.getNickname();
                }

            }

        } else {
            // With no user info at all, the sender id stands in as the name. Public-service
            // conversations may still get an avatar from the cached service profile.
            name = data.getSenderUserId();
            if (data.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
                    || data.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
                ConversationKey conversationKey = ConversationKey.obtain(data.getTargetId(), data.getConversationType());
                PublicServiceProfile profile = RongContext.getInstance().getPublicServiceInfoFromCache(conversationKey.getKey());
                if (profile != null && profile.getPortraitUri() != null) {
                    portraitUri = profile.getPortraitUri().toString();
                }
            }
        }

        holder.nameView.setText(name);
        // Both avatar views get the same URI, and applyProviderTag decides which one is visible.
        holder.rightIconView.setAvatar(portraitUri, 0);
        holder.leftIconView.setAvatar(portraitUri, 0);
    }

    /**
     * Rows are recycled, so every view this tag affects is set explicitly. The checkbox is made
     * non-focusable and non-clickable, so taps reach the row and avatar listeners, which then
     * update it.
     */
    private void applyProviderTag(MessageListAdapter.ViewHolder holder, final UIMessage data, ProviderTag tag) {
        holder.message_check.setFocusable(false);
        holder.message_check.setClickable(false);

        // A hidden tag collapses the whole row, including its padding. Otherwise the 8 dp
        // horizontal and 6 dp vertical padding is restored.
        if (tag.hide()) {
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

        if (!tag.showPortrait()) {
            holder.leftIconView.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
        }

        // All status and receipt views start hidden. The branches below, and later
        // bindReadReceipt, turn on only what applies.
        holder.progressBar.setVisibility(View.GONE);
        holder.warning.setVisibility(View.GONE);
        holder.readReceipt.setVisibility(View.GONE);
        holder.readReceiptRequest.setVisibility(View.GONE);
        holder.readReceiptStatus.setVisibility(View.GONE);

        if (data.getMessageDirection() == Message.MessageDirection.SEND) {

            // SENDING shows progress and FAILED shows the warning, each only if the tag allows it.
            // SENT leaves both hidden.
            if (data.getSentStatus() == Message.SentStatus.SENDING && tag.showProgress()) {
                holder.progressBar.setVisibility(View.VISIBLE);

            } else if (data.getSentStatus() == Message.SentStatus.FAILED&& tag.showWarning()) {
                holder.warning.setVisibility(View.VISIBLE);
            } else if (data.getSentStatus() == Message.SentStatus.SENT) {
                holder.progressBar.setVisibility(View.GONE);
                holder.warning.setVisibility(View.GONE);
            }

            if (tag.showPortrait()) {
                holder.rightIconView.setVisibility(View.VISIBLE);
                holder.leftIconView.setVisibility(View.GONE);
            }

            // Sent items sit on the right unless the tag centers them. Centered items lose their
            // bubble background. The sender's own name is never shown.
            if (!tag.centerInHorizontal()) {
                setGravity(holder.layout, Gravity.RIGHT);
                holder.contentView.containerViewRight();
                holder.nameView.setGravity(Gravity.RIGHT);
            } else {
                setGravity(holder.layout, Gravity.CENTER);
                holder.contentView.containerViewCenter();
                holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.contentView.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.nameView.setVisibility(View.GONE);
        } else {
            if (tag.showPortrait()) {
                holder.rightIconView.setVisibility(View.GONE);
                holder.leftIconView.setVisibility(View.VISIBLE);
            }

            if (!tag.centerInHorizontal()) {
                setGravity(holder.layout, Gravity.LEFT);
                holder.contentView.containerViewLeft();
                holder.nameView.setGravity(Gravity.LEFT);
            } else {
                setGravity(holder.layout, Gravity.CENTER);
                holder.contentView.containerViewCenter();
                holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.contentView.setBackgroundColor(Color.TRANSPARENT);
            }

            // A received message shows the sender name only outside private and public-service
            // conversations, and only when the tag asks for summary with name.
            if (data.getConversationType() != Conversation.ConversationType.PRIVATE && tag.showSummaryWithName() && data.getConversationType() != Conversation.ConversationType.PUBLIC_SERVICE && data.getConversationType() != Conversation.ConversationType.APP_PUBLIC_SERVICE) {
                holder.nameView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Read by listeners at event time. Checkbox visibility and the choice of listeners follow it
     * only when rows are rebound.
     */
    private boolean multiSelectMode;
    /**
     * Member total excluding the current user. It is the denominator for group unread counts.
     */
    private int groupMemberCount;

    /**
     * Example: setGroupMemberCount(10) stores 9. Passing 0 stores -1.
     */
    public void setGroupMemberCount(int count) {
        //当前用户不计算在group count里
        count--;
        groupMemberCount = count;
    }

    public void setMultiSelectMode(boolean mode) {
        multiSelectMode = mode;
    }

    public boolean getMultiSelectMode() {
        return multiSelectMode;
    }

    private Button forwardButton;
    private Button deleteButton;

    /**
     * bindView refreshes these only when both are set. The selection listeners call
     * setActionButtonsEnabled directly, which expects both to be present by then.
     */
    public void setActionButtons(Button forward, Button delete) {
        forwardButton = forward;
        deleteButton = delete;
    }

    /**
     * Only matters for selectable rows bound in multi-select mode, where the touch listener is
     * attached.
     */
    private boolean touchSelectMode = false;

    public void setTouchSelectMode(boolean mode) {
        touchSelectMode = mode;
    }

    public boolean getTouchSelectMode() {
        return touchSelectMode;
    }

    /**
     * Defaults to true, including for a null message or null content. Informational notices, group
     * notices, recall notices, real-time location start/join and call-termination messages return
     * false. The result controls both checkbox visibility and the listener set.
     */
    protected boolean isSelectableMessage(Message data) {

        boolean flag = true;

        if (data != null) {
            MessageContent content = data.getContent();
            if (content != null) {
                //如果是提示性消息，不显示复选框
                if ((content instanceof InformationNotificationMessage) || (content instanceof GroupMemberChangedNotifyMessage) ||
                        (content instanceof GroupNotifyMessage) || (content instanceof RecallNotificationMessage))
                    flag = false;
                //如果是实时位置共享消息或语音通话消息，不显示复选框
                if (content instanceof RealTimeLocationStartMessage || content instanceof CallSTerminateMessage ||
                        (content instanceof RealTimeLocationJoinMessage))
                    flag = false;
            }
        }
        return flag;
    }

    @Override
    public boolean allowReadReceiptRequest(Message data) {
        boolean flag = false;
        if (data != null) {
            MessageContent content = data.getContent();
            if (content != null) {
                if (content instanceof TextMessage ||
                        content instanceof VoiceMessage ||
                        content instanceof MediaMessageContent ||
                        content instanceof LocationMessage ||
                        content instanceof ContactMessage ||
                        content instanceof GroupNoticeMessage) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    @Override
    protected void bindView(View v, int position, UIMessage data) {
        MessageListAdapter.ViewHolder holder = (MessageListAdapter.ViewHolder) v.getTag();

        if (data == null) {
            return;
        }

        if (holder == null) {
            RLog.e("MessageListAdapter", "view holder is null !");
            return;
        }

        IContainerItemProvider.MessageProvider messageContent;
        ProviderTag tag = null;

        // Messages needing evaluation use the evaluate provider, with the tag still taken from the
        // content class.
        if (getNeedEvaluate(data)) {
            //评价自定义消息展示
            messageContent = RongContext.getInstance().getEvaluateProvider();
            tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());

        } else {
            if (RongContext.getInstance() == null || data == null || data.getContent() == null) {
                RLog.e("MessageListAdapter", "Message is null !");
                return;
            }

            messageContent = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());

            // An unregistered content class falls back to the UnknownMessage provider and its tag.
            // If that is also missing, the row is left unbound.
            if (messageContent == null) {
                messageContent = RongContext.getInstance().getMessageTemplate(UnknownMessage.class);
                tag = RongContext.getInstance().getMessageProviderTag(UnknownMessage.class);

            } else {
                tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
            }

            if (messageContent == null) {
                RLog.e("MessageListAdapter", data.getObjectName() + " message provider not found !");
                return;
            }
        }

        if (tag == null) {
            RLog.e("MessageListAdapter", "Can not find ProviderTag for " + data.getObjectName());
            return;
        }


        // A contact card pointing at the file-transfer robot has its name replaced with the
        // localized label. The content object is changed in place, so the new name stays on the
        // message.
        if (data.getContent() instanceof ContactMessage) {
            ContactMessage message = (ContactMessage) data.getContent();
            if (message.getId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                message.setName(context.getString(cn.rongcloud.rce.R.string.rce_file_transfer));
            }
        }

        // inflate returns the provider's view hosted in the content container, which the provider
        // then fills and the listeners attach to.
        View contentView = holder.contentView.inflate(messageContent);
        // 调用内部消息 bindView 方法
        messageContent.bindView(contentView, position, data);
        // 给消息设置事件监听器
        bindMessageListeners(v, contentView, position, data);

        applyProviderTag(holder, data, tag);
        holder.readReceiptStatus.setTag(data);
        // 设置消息回执，主要用于私聊，群聊
        if (data.getMessageDirection() == Message.MessageDirection.SEND)
            bindReadReceipt(contentView, holder, data, position, tag);
        // 绑定名字和头像
        bindNameAndAvatar(holder, data);

        // Whether the time header shows depends on the timeGone flag. When timeGone is true, the
        // time view is not touched here.
        if (tag.hide()) {
            holder.time.setVisibility(View.GONE);
        } else {
            if (!timeGone) {
                String time = RongDateUtils.getConversationFormatDate(data.getSentTime(), contentView.getContext());
                holder.time.setText(time);
                // The first row always shows its time. Later rows show it only when
                // RongDateUtils.isShowChatTime, given both send times and 180, accepts the gap
                // from the previous row.
                if (position == 0) {
                    holder.time.setVisibility(View.VISIBLE);
                } else {
                    UIMessage previewMessage = getItem(position - 1);
                    long previewTime = previewMessage.getSentTime();
                    if (RongDateUtils.isShowChatTime(data.getSentTime(), previewTime, 180)) {
                        holder.time.setVisibility(View.VISIBLE);
                    } else {
                        holder.time.setVisibility(View.GONE);
                    }
                }
            }

            // The checkbox is shown only for selectable messages in multi-select mode, and
            // reflects the stored checked flag so recycled rows show the right state.
            if (getMultiSelectMode() && isSelectableMessage(data.getMessage())) {
                holder.message_check.setVisibility(View.VISIBLE);
                holder.message_check.setChecked(data.isChecked());
            } else {
                holder.message_check.setVisibility(View.GONE);
            }

            // Each bind rescans the whole list, so the buttons stay in step with the checked flags
            // after scrolling or data changes.
            if (deleteButton != null && forwardButton != null) {
                setActionButtonsEnabled(hasCheckedMessages());
            }
        }
    }

    /**
     * Expects both buttons to be set. It switches enabled state and background drawables together,
     * so the look matches whether forward and delete can be used.
     */
    public void setActionButtonsEnabled(boolean checked) {
        if (checked) {
            forwardButton.setEnabled(true);
            deleteButton.setEnabled(true);

            forwardButton.setBackgroundResource(cn.rongcloud.rce.R.drawable.rce_multi_forward_enable);
            deleteButton.setBackgroundResource(cn.rongcloud.rce.R.drawable.rce_multi_delete_enable);
        } else {
            forwardButton.setEnabled(false);
            deleteButton.setEnabled(false);

            forwardButton.setBackgroundResource(cn.rongcloud.rce.R.drawable.rce_multi_forward);
            deleteButton.setBackgroundResource(cn.rongcloud.rce.R.drawable.rce_multi_delete);
        }
    }

    /**
     * Counts every checked item across the whole adapter, not just visible rows. An empty list
     * gives false.
     */
    public boolean hasCheckedMessages() {
        int validationCount = 0;
        for (int i = 0; i < getCount(); i++) {
            UIMessage uiMessage = getItem(i);
            if (uiMessage.isChecked()) {
                validationCount++;
            }
        }
        return validationCount != 0;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        // The superclass builds the row and its ViewHolder. Each of the three receipt views then
        // gets 0 left, 20 top, 4 right and 4 bottom padding from dimension resources, with the
        // pixel values truncated to int.
        View result = super.newView(context, position, group);
        ViewHolder holder = (ViewHolder) result.getTag();
        holder.readReceiptRequest.setPadding(0, (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_20),
                (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4),
                (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4));
        holder.readReceiptStatus.setPadding(0, (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_20),
                (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4),
                (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4));
        holder.readReceipt.setPadding(0, (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_20),
                (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4),
                (int) result.getResources().getDimension(cn.rongcloud.rce.R.dimen.rce_dimen_size_4));
        return result;
    }
}
