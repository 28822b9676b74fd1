/*
 * Shows the user's conversations in a RecyclerView as share targets, with a title, a portrait and,
 * for groups, a type label. The adapter holds the caller's list by reference. setConversations
 * swaps that list and redraws every row. updateConversation copies a title and portrait into
 * matching entries and redraws only those rows. Group labels are fetched asynchronously, and the
 * label view's tag records which conversation the row is bound to, so a late result for a reused
 * row is dropped. The context must be a SharedReceiverActivity, because group results are posted
 * through it to the UI thread.
 */
package cn.rongcloud.rce.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.Conversation;

import java.util.List;

class ConversationAdapter extends RecyclerView.Adapter {
    /**
     * Shared with the caller rather than copied, so index positions here match the caller's list.
     */
    private List<Conversation> conversations;
    /**
     * May be null, and then rows get no click handlers. It only affects rows bound after it is
     * set.
     */
    private OnItemClickListener listener;
    /**
     * Used for inflating rows and, in group binding, cast to SharedReceiverActivity.
     */
    private Context context;

    ConversationAdapter(List<Conversation> conversations, Context context) {
        this.conversations = conversations;
        this.context = context;
    }

    public ConversationViewHolder createConversationViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false keeps the RecyclerView's layout
        // params without adding the view yet.
        View itemView = LayoutInflater.from(context).inflate(R.layout.rce_item_conversation_ex, parent, false);
        return new ConversationViewHolder(itemView);
    }

    public void bindConversationViewHolder(final ConversationViewHolder holder, int position) {
        final Conversation conversation = conversations.get(position);
        holder.titleView.setText(conversation.getConversationTitle());
        // Hidden first so a reused row does not keep a label from its last conversation. Private
        // rows never show it.
        holder.typeView.setVisibility(View.GONE);
        // The tag marks which conversation this row currently shows. The async group callback
        // below compares against it.
        holder.typeView.setTag(conversation);

        if (conversation.getConversationType() == Conversation.ConversationType.GROUP) {
            GroupTask.getInstance().getGroupInfo(conversation.getTargetId(), new Callback<GroupInfo>() {
                @Override
                public void onFail(RceErrorCode errorCode) {

                }

                @Override
                public void onSuccess(final GroupInfo info) {
                    ((SharedReceiverActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This compares references. If the row was rebound from group A to
                            // group B before A's info arrived, the tag is B and A's result is
                            // ignored.
                            if (holder.typeView.getTag() != conversation) {
                                return;
                            }
                            GroupInfo.GroupType type = info.getType();
                            // A missing or CUSTOM type shows no label.
                            if (type == null || type.equals(GroupInfo.GroupType.CUSTOM)) {
                                holder.typeView.setVisibility(View.GONE);
                            } else {
                                holder.typeView.setVisibility(View.VISIBLE);
                                if (type.equals(GroupInfo.GroupType.DEPARTMENT)) {
                                    holder.typeView.setText(R.string.rce_group_tag_department);
                                } else if (type.equals(GroupInfo.GroupType.ALL)) {
                                    holder.typeView.setText(R.string.rce_group_tag_all);
                                }
                            }
                        }
                    });
                }
            });
        }
        // The portrait is loaded asynchronously by ImageLoader for every row, private or group.
        ImageLoader.getInstance().displayImage(conversation.getPortraitUrl(), holder.iconView);

        if (listener != null) {
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reports the row's current position, not the one it had
                    // when bound, so later inserts or moves are accounted for.
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            });

            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(v, holder.getAdapterPosition());
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Matches by conversation type plus target id and updates every matching entry in place, not
     * only the first, notifying each changed row.
     */
    void updateConversation(Conversation newConversation) {
        for (int i = 0; i < conversations.size(); i++) {
            if (newConversation.getConversationType() == conversations.get(i).getConversationType() &&
                    newConversation.getTargetId().equals(conversations.get(i).getTargetId())) {
                conversations.get(i).setConversationTitle(newConversation.getConversationTitle());
                conversations.get(i).setPortraitUrl(newConversation.getPortraitUrl());
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Replaces the backing list and redraws all rows. The caller's list object becomes the one
     * indexed by positions.
     */
    void setConversations(List<Conversation> conversations) {
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Field lookups happen once per created row. Binding only reads these references.
     */
    class ConversationViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private RelativeLayout itemLayout;
        private TextView typeView;

        ConversationViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.rce_conversation_ex_name);
            this.iconView = (ImageView) itemView.findViewById(R.id.rce_conversation_ex_icon);
            this.itemLayout = (RelativeLayout) itemView.findViewById(R.id.rce_conversation_ex_item);
            this.typeView = (TextView) itemView.findViewById(R.id.rce_conversation_ex_type);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ConversationViewHolder instances.
        bindConversationViewHolder((ConversationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createConversationViewHolder(parent, viewType);
    }
}
