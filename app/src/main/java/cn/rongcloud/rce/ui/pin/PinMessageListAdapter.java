/*
 * Binds a list of PinMessageInfo to rows showing the creator's portrait and name, a time, the
 * message text, comment, attachment and schedule badges, and a confirmation area. Creator details
 * come from the RongUserInfoManager cache. On a cache miss, staff info is fetched asynchronously,
 * written into the row only if the row still shows the same message, and then pushed into the IM
 * user cache. Tapping the confirmation area confirms the pin when the viewer is a recipient, then
 * posts a PinEvent. When the viewer is the creator, it opens PinDetailActivity instead. The
 * list-editing methods change msgList but never call notifyDataSetChanged, so callers must.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.utils.RceDateUtils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinMessageListAdapter extends BaseAdapter {
    /**
     * Null after the no-argument constructor until setContext; getView uses it for inflation,
     * strings and colors, so it must be set before rows are built.
     */
    private Context context;
    /**
     * getCount and getItem tolerate null here, but getView, addItem and addItems do not.
     */
    private List<PinMessageInfo> msgList = new ArrayList<>();

    public PinMessageListAdapter() {
    }

    /**
     * Keeps the caller's list itself, so addItem, removeItem and addItems also change the caller's
     * list.
     */
    public PinMessageListAdapter(Context context, List<PinMessageInfo> msgList) {
        this.context = context;
        this.msgList = msgList;
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return msgList != null ? msgList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null past the end instead of throwing; negative positions are not checked.
        return (msgList != null && position < msgList.size()) ? msgList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cached child views of a message row, stored as the row's tag for reuse.
     */
    class PinMessageHolder {
        AsyncImageView portraitImageView;
        TextView nameTextView;
        TextView timeTextView;
        TextView msgTextView;
        TextView confirmTextView;
        RelativeLayout layoutReply;
        TextView replyText;
        RelativeLayout layoutAttach;
        TextView attachText;
        RelativeLayout layoutSchedule;
        TextView scheduleTime;
        RelativeLayout layoutUnconfirmed;
        RelativeLayout layoutAddition;
        ImageView unreadCommentImage;
        LinearLayout layoutContent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PinMessageHolder holder = null;
        final PinMessageInfo pinMessageInfo = msgList.get(position);
        if (convertView == null) {
            holder = new PinMessageHolder();
            convertView = View.inflate(context, R.layout.rce_item_pin_message, null);
            holder.portraitImageView = (AsyncImageView) convertView.findViewById(R.id.iv_pin_portrait);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_pin_message_name);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_pin_message_time);
            holder.msgTextView = (TextView) convertView.findViewById(R.id.tv_pin_msg_content);
            holder.confirmTextView = (TextView) convertView.findViewById(R.id.tv_pin_confirm);
            holder.layoutReply = (RelativeLayout) convertView.findViewById(R.id.ll_pin_reply);
            holder.replyText = (TextView) convertView.findViewById(R.id.tv_reply);
            holder.layoutAttach = (RelativeLayout) convertView.findViewById(R.id.ll_pin_attach);
            holder.attachText = (TextView) convertView.findViewById(R.id.tv_attach);
            holder.layoutSchedule = (RelativeLayout) convertView.findViewById(R.id.ll_pin_schedule);
            holder.scheduleTime = (TextView) convertView.findViewById(R.id.tv_schedule);
            holder.layoutUnconfirmed = (RelativeLayout) convertView.findViewById(R.id.ll_pin_unconfirmed);
            holder.unreadCommentImage = (ImageView) convertView.findViewById(R.id.iv_unread_comment);
            holder.layoutAddition = (RelativeLayout) convertView.findViewById(R.id.ll_pin_addition);
            holder.layoutContent = (LinearLayout) convertView.findViewById(R.id.ll_pin_content_area);
            convertView.setTag(holder);
        } else {
            holder = (PinMessageHolder) convertView.getTag();
        }

        // Keeps the row itself from consuming clicks, so the ListView's own item-click handling
        // still receives them.
        convertView.setClickable(false);
        final PinMessageHolder viewHolder = holder;
        // The sort time tags the row with the message it currently shows. Example: a row bound to
        // a message with sort time 100 starts a staff lookup and is then recycled for sort time
        // 200. When the first lookup returns, the tag 200 does not equal 100, and the result is
        // dropped.
        holder.portraitImageView.setTag(pinMessageInfo.getSortTime());
        holder.nameTextView.setTag(pinMessageInfo.getSortTime());
        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(pinMessageInfo.getCreatorId());
        // The cache is used only when it has both a non-empty name and a non-empty portrait URI. A
        // partial entry still triggers the server lookup below.
        if (info != null && !TextUtils.isEmpty(info.getName()) && info.getPortraitUri() != null && !TextUtils.isEmpty(info.getPortraitUri().toString())) {
            if (info.getPortraitUri() != null) {
                holder.portraitImageView.setAvatar(info.getPortraitUri());
            }

            if (!TextUtils.isEmpty(info.getName())) {
                holder.nameTextView.setText(info.getName());
            } else {
                holder.nameTextView.setText(info.getUserId());
            }
        } else {
            // Both callbacks run on the UI thread, so they can touch the row's views directly.
            UserTask.getInstance().getStaffInfo(pinMessageInfo.getCreatorId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    UserInfo userInfo = new UserInfo(pinMessageInfo.getCreatorId(), null, null);
                    // Writes nothing if staffInfo is null or the row has been rebound to another
                    // message.
                    if (viewHolder.portraitImageView.getTag() != null && viewHolder.portraitImageView.getTag().equals(pinMessageInfo.getSortTime()) && staffInfo != null) {
                        // Name preference is alias, then name, then the creator id. Only the first
                        // two are stored back into creatorName, which the failure path uses.
                        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                            viewHolder.nameTextView.setText(staffInfo.getAlias());
                            pinMessageInfo.setCreatorName(staffInfo.getAlias());
                            userInfo.setName(staffInfo.getAlias());
                        } else if (!TextUtils.isEmpty(staffInfo.getName())) {
                            viewHolder.nameTextView.setText(staffInfo.getName());
                            pinMessageInfo.setCreatorName(staffInfo.getName());
                            userInfo.setName(staffInfo.getName());
                        } else {
                            viewHolder.nameTextView.setText(pinMessageInfo.getCreatorId());
                            userInfo.setName(pinMessageInfo.getCreatorId());
                        }

                        // The portrait is generated from the staff info. The resulting name and
                        // portrait go into the IM cache, so later binds for this creator can pass
                        // the cache check above.
                        Uri uri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                        viewHolder.portraitImageView.setAvatar(uri);
                        userInfo.setPortraitUri(uri);
                        IMTask.IMKitApi.refreshUserInfoCache(userInfo);
                    }
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    if (viewHolder.portraitImageView.getTag() != null && viewHolder.portraitImageView.getTag().equals(pinMessageInfo.getSortTime())) {
                        // On failure, the avatar is generated from whatever creatorName is already
                        // stored plus the id, and the id is shown as the name.
                        String portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(pinMessageInfo.getCreatorName(), pinMessageInfo.getCreatorId());
                        viewHolder.portraitImageView.setAvatar(Uri.parse(portraitUri));
                        viewHolder.nameTextView.setText(pinMessageInfo.getCreatorId());
                    }
                }
            });

        }
        // The addition area is hidden only when all three are absent. A delayed pin whose send
        // time has passed, with no comments or attachments, shows the area with all three badges
        // hidden.
        if (pinMessageInfo.getCommentCount() == 0 && pinMessageInfo.getAttachmentCount() == 0 && !pinMessageInfo.getDelayed()) {
            holder.layoutAddition.setVisibility(View.GONE);
        } else {
            holder.layoutAddition.setVisibility(View.VISIBLE);
            if (pinMessageInfo.getCommentCount() > 0) {
                holder.layoutReply.setVisibility(View.VISIBLE);
                holder.replyText.setText(String.format(context.getResources().getString(R.string.rce_pin_comment_count), pinMessageInfo.getCommentCount()));
                // The unread dot is shown only inside a visible comment badge.
                if (pinMessageInfo.getUnreadCommentCount() > 0) {
                    holder.unreadCommentImage.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadCommentImage.setVisibility(View.GONE);
                }
            } else {
                holder.layoutReply.setVisibility(View.GONE);
            }

            if (pinMessageInfo.getAttachmentCount() > 0) {
                holder.layoutAttach.setVisibility(View.VISIBLE);
                holder.attachText.setText(String.format(context.getResources().getString(R.string.rce_pin_attachment_count), pinMessageInfo.getAttachmentCount()));
            } else {
                holder.layoutAttach.setVisibility(View.GONE);
            }

            // Compared with the clock at bind time, so the schedule badge stays visible after the
            // time passes until the row is rebound.
            if (pinMessageInfo.getDelayed() && pinMessageInfo.getDelaySendTime() > System.currentTimeMillis()) {
                holder.layoutSchedule.setVisibility(View.VISIBLE);
                String scannerTime = RceDateUtils.getConversationFormatDate(pinMessageInfo.getDelaySendTime(), context);
                holder.scheduleTime.setText(scannerTime);
            } else {
                holder.layoutSchedule.setVisibility(View.GONE);
            }
        }
        String scannerTime;
        // getCreatorId must be non-null here. The creator sees the number of unconfirmed
        // recipients, or the all-confirmed text when that number is zero, with the creation time.
        // A recipient sees the highlighted background until confirming, with the send time.
        if (pinMessageInfo.getCreatorId().equals(IMTask.IMLibApi.getCurrentUserId())) {
            holder.layoutContent.setBackgroundResource(R.drawable.rce_pin_item_normal);
            holder.layoutUnconfirmed.setVisibility(View.VISIBLE);
            if (pinMessageInfo.getUnconfirmCount() > 0) {
                holder.confirmTextView.setText(String.format(context.getResources().getString(R.string.rce_pin_unconfirmed_person), pinMessageInfo.getUnconfirmCount()));
                holder.confirmTextView.setTextColor(context.getResources().getColor(R.color.color_primary));
            } else {
                holder.confirmTextView.setText(context.getResources().getString(R.string.rce_pin_all_confirmed));
                holder.confirmTextView.setTextColor(context.getResources().getColor(R.color.color_gray_text));
            }
            scannerTime = RceDateUtils.getConversationFormatDate(pinMessageInfo.getCreateTime(), context);
        } else {
            if (pinMessageInfo.getConfirmed()) {
                holder.layoutContent.setBackgroundResource(R.drawable.rce_pin_item_normal);
                // A confirmed recipient's confirm area is hidden, so its text is left as is.
                holder.layoutUnconfirmed.setVisibility(View.GONE);

            } else {
                holder.layoutContent.setBackgroundResource(R.drawable.rce_pin_item_unconfirmed);
                holder.confirmTextView.setText(context.getResources().getString(R.string.rce_pin_receive_confirm));
                holder.confirmTextView.setTextColor(context.getResources().getColor(R.color.color_primary));
                holder.layoutUnconfirmed.setVisibility(View.VISIBLE);
            }
            scannerTime = RceDateUtils.getConversationFormatDate(pinMessageInfo.getSendTime(), context);
        }
        holder.timeTextView.setText(scannerTime);
        // Replaced on every bind so a recycled row acts on the message it now shows.
        holder.layoutUnconfirmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recipients confirm the pin; the creator's tap opens the detail screen instead.
                if (!pinMessageInfo.getCreatorId().equals(IMTask.IMLibApi.getCurrentUserId())) {
                    PinTask.getInstance().pinConfirm(pinMessageInfo.getUid(), new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            // Views and the stored flag are updated only while a context is set.
                            // The event below is posted either way.
                            if (context != null) {
                                Toast.makeText(context, R.string.rce_pin_confirmed, Toast.LENGTH_SHORT).show();
                                viewHolder.layoutUnconfirmed.setVisibility(View.GONE);
                                viewHolder.layoutContent.setBackgroundResource(R.drawable.rce_pin_item_normal);
                                pinMessageInfo.setConfirmed(true);
                                // Refreshes this pin from the server; the null callback means the
                                // result is not handled here.
                                PinTask.getInstance().getPinByUidFromServer(pinMessageInfo.getUid(), null);
                            }
                            EventBus.getDefault().post(new PinEvent.PinMessageInfoEvent(pinMessageInfo.getUid()));
                        }

                        @Override
                        public void onFalseOnUiThread(RceErrorCode err) {
                            if (context != null) {
                                Toast.makeText(context, R.string.rce_pin_confirm_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    if (context != null) {
                        Intent intent = new Intent(context, PinDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // The pin travels in the bundle as a Serializable under the key
                        // messageInfo.
                        bundle.putSerializable("messageInfo", pinMessageInfo);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }

            }
        });
        if (msgList.get(position).getContent() != null) {
            // Replaces each newline, together with any whitespace before it, by one space so the
            // content reads as one line. Example: "Hi  \nthere\n" becomes "Hi there ".
            Pattern p = Pattern.compile("\\s*\n");
            Matcher m = p.matcher(msgList.get(position).getContent());
            String dest = m.replaceAll(" ");
            SpannableStringBuilder ssb = new SpannableStringBuilder(dest);
            AndroidEmoji.ensure(ssb);
            holder.msgTextView.setText(ssb);
        } else {
            // Cleared so a recycled row does not keep the previous message's text.
            holder.msgTextView.setText("");
        }
        return convertView;
    }

    /**
     * Replaces the list by reference, like setItems; no refresh is triggered.
     */
    public void setMsgList(List<PinMessageInfo> list) {
        msgList = list;
    }

    public List<PinMessageInfo> getMsgList() {
        return msgList;
    }

    public void removeItem(int index) {
        // Out-of-range or null cases are ignored silently.
        if (index >= 0 && msgList != null && index < msgList.size()) {
            msgList.remove(index);
        }
    }

    public void setItems(List<PinMessageInfo> pmis) {
        this.msgList = pmis;
    }

    public void addItem(int index, PinMessageInfo item) {
        // No bounds check: index must be from 0 to the list size, or the list throws.
        msgList.add(index, item);
    }

    /**
     * Scans from the end, so the last match wins. Example: uids [a, b, a] with uid a returns 2; no
     * match returns -1. uid must be non-null.
     */
    public int findPosition(String uid) {
        for (int i = getCount() - 1; i >= 0; i--) {
            if (uid.equals(((PinMessageInfo) getItem(i)).getUid())) {
                return i;
            }
        }
        return -1;
    }

    public void addItems(int position, List<PinMessageInfo> infos) {
        // Inserts the items in their given order, starting at position, and shifts later rows
        // down.
        msgList.addAll(position, infos);
    }
}
