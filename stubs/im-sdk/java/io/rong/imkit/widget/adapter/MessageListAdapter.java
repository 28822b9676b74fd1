// Stand-in for the IM SDK's UI kit message list: each row holds time, sender name, portraits, status views and the slot where the message's provider draws it.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.ProviderContainerView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.model.UserInfo;

public class MessageListAdapter extends BaseAdapter<UIMessage> {
    public interface OnItemHandlerListener {
        void onWarningViewClick(int position, Message data, View v);

        void onReadReceiptStateClick(Message message);
    }

    protected boolean timeGone = false;
    private OnItemHandlerListener itemHandlerListener;

    public MessageListAdapter(Context context) {
        super(context);
    }

    public static class ViewHolder {
        public AsyncImageView leftIconView;
        public AsyncImageView rightIconView;
        public TextView nameView;
        public ProviderContainerView contentView;
        public ProgressBar progressBar;
        public ImageView warning;
        public TextView readReceipt;
        public TextView readReceiptRequest;
        public TextView readReceiptStatus;
        public ViewGroup layout;
        public View layoutItem;
        public TextView time;
        public CheckBox message_check;
    }

    public void setOnItemHandlerListener(OnItemHandlerListener listener) {
        itemHandlerListener = listener;
    }

    public OnItemHandlerListener getItemHandlerListener() {
        return itemHandlerListener;
    }

    /** Whether a sent message may ask its readers for receipts. */
    public boolean allowReadReceiptRequest(Message message) {
        return false;
    }

    /** Customer-service evaluation does not exist here. */
    protected boolean getNeedEvaluate(UIMessage message) {
        return false;
    }

    protected void setGravity(View view, int gravity) {
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(gravity);
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_message, group, false);
        ViewHolder holder = new ViewHolder();
        holder.layoutItem = view;
        holder.time = view.findViewById(R.id.rc_time);
        holder.layout = view.findViewById(R.id.rc_layout);
        holder.message_check = view.findViewById(R.id.rc_message_check);
        holder.leftIconView = view.findViewById(R.id.rc_left);
        holder.rightIconView = view.findViewById(R.id.rc_right);
        holder.nameView = view.findViewById(R.id.rc_title);
        holder.progressBar = view.findViewById(R.id.rc_sending_progress);
        holder.warning = view.findViewById(R.id.rc_warning);
        holder.contentView = view.findViewById(R.id.rc_content);
        holder.readReceipt = view.findViewById(R.id.rc_read_receipt);
        holder.readReceiptRequest = view.findViewById(R.id.rc_read_receipt_request);
        holder.readReceiptStatus = view.findViewById(R.id.rc_read_receipt_status);
        view.setTag(holder);
        return view;
    }

    /** The kit's own drawing of a row: provider, side by direction, name, portrait and time. */
    @Override
    protected void bindView(View v, final int position, final UIMessage data) {
        ViewHolder holder = (ViewHolder) v.getTag();
        IContainerItemProvider.MessageProvider provider = RongContext.getInstance().getMessageTemplate(data.getContent().getClass());
        ProviderTag tag = RongContext.getInstance().getMessageProviderTag(data.getContent().getClass());
        if (provider == null) {
            provider = RongContext.getInstance().getMessageTemplate(UnknownMessage.class);
            tag = RongContext.getInstance().getMessageProviderTag(UnknownMessage.class);
        }
        final View content = holder.contentView.inflate(provider);
        provider.bindView(content, position, data);
        final IContainerItemProvider.MessageProvider clicked = provider;
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RongContext context = RongContext.getInstance();
                boolean dealt = context.getConversationBehaviorListener() != null
                        ? context.getConversationBehaviorListener().onMessageClick(view.getContext(), view, data.getMessage())
                        : context.getConversationClickListener() != null
                        && context.getConversationClickListener().onMessageClick(view.getContext(), view, data.getMessage());
                if (!dealt) {
                    clicked.onItemClick(view, position, data.getContent(), data);
                }
            }
        });
        content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                RongContext context = RongContext.getInstance();
                boolean dealt = context.getConversationBehaviorListener() != null
                        ? context.getConversationBehaviorListener().onMessageLongClick(view.getContext(), view, data.getMessage())
                        : context.getConversationClickListener() != null
                        && context.getConversationClickListener().onMessageLongClick(view.getContext(), view, data.getMessage());
                if (!dealt) {
                    clicked.onItemLongClick(view, position, data.getContent(), data);
                }
                return true;
            }
        });
        boolean sent = data.getMessageDirection() == Message.MessageDirection.SEND;
        boolean center = tag.centerInHorizontal();
        setGravity(holder.layout, center ? Gravity.CENTER : sent ? Gravity.RIGHT : Gravity.LEFT);
        if (center) {
            holder.contentView.containerViewCenter();
        } else if (sent) {
            holder.contentView.containerViewRight();
        } else {
            holder.contentView.containerViewLeft();
        }
        UserInfo user = RongUserInfoManager.getInstance().getUserInfo(data.getSenderUserId());
        String portrait = user == null || user.getPortraitUri() == null ? null : user.getPortraitUri().toString();
        holder.leftIconView.setVisibility(tag.showPortrait() && !sent ? View.VISIBLE : View.GONE);
        holder.rightIconView.setVisibility(tag.showPortrait() && sent ? View.VISIBLE : View.GONE);
        holder.leftIconView.setAvatar(portrait, 0);
        holder.rightIconView.setAvatar(portrait, 0);
        holder.nameView.setText(user == null ? data.getSenderUserId() : user.getName());
        holder.nameView.setVisibility(!sent && tag.showSummaryWithName() ? View.VISIBLE : View.GONE);
        holder.progressBar.setVisibility(sent && data.getSentStatus() == Message.SentStatus.SENDING ? View.VISIBLE : View.GONE);
        holder.warning.setVisibility(sent && data.getSentStatus() == Message.SentStatus.FAILED ? View.VISIBLE : View.GONE);
        holder.message_check.setVisibility(View.GONE);
        holder.time.setText(RongDateUtils.getConversationFormatDate(data.getSentTime(), v.getContext()));
        holder.time.setVisibility(!timeGone && (position == 0
                || RongDateUtils.isShowChatTime(data.getSentTime(), getItem(position - 1).getSentTime(), 180)) ? View.VISIBLE : View.GONE);
    }
}
