/*
 * Renders a group join-verification notice as centred text, with bindView showing the same
 * Spannable that getContentSummary builds for the conversation summary.
 */
package cn.rongcloud.rce.provider;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.message.GroupJoinVerifyNotifyMessage;
import cn.rongcloud.rce.lib.model.LastReceiverInfo;

import io.rong.imkit.model.ProviderTag;

@ProviderTag(messageContent = GroupJoinVerifyNotifyMessage.class, showProgress = false, centerInHorizontal = true, showSummaryWithName = false,showPortrait = false)
public class GroupJoinVerifyNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupJoinVerifyNotifyMessage> {
	@Override
	public void bindView(View v, GroupJoinVerifyNotifyMessage data) {
		ViewHolder holder = (ViewHolder) v.getTag();
		Spannable spannable = getContentSummary(data);
		holder.contentTextView.setText(spannable);
	}

	@Override
	public Spannable getContentSummary(GroupJoinVerifyNotifyMessage data) {
		SpannableString spannableString = null;
		LastReceiverInfo receiverDataBean = data.getLastReceiverInfo();
		// Without receiver info or a non-empty group id there is nothing to resolve names against,
		// so an empty summary is returned instead.
		if (receiverDataBean != null && !TextUtils.isEmpty(receiverDataBean.getGroupId())) {
			// Requester and receiver names each come from GroupTask.getDisplayName given the group
			// id, the user's id and the name carried in the message. The group name is used as
			// stored and fills the third format argument of rce_group_invite_notify.
			spannableString = new SpannableString(RceApp.application.getString(R.string.rce_group_invite_notify,
							GroupTask.getInstance().getDisplayName(receiverDataBean.getGroupId(),receiverDataBean.getRequesterId(),receiverDataBean.getRequesterName()),
							GroupTask.getInstance().getDisplayName(receiverDataBean.getGroupId(),receiverDataBean.getReceiverId(),receiverDataBean.getReceiverName()),
							receiverDataBean.getGroupName()));
		}else{
			// An empty SpannableString rather than null, so bindView can always pass the result to
			// setText.
			spannableString = new SpannableString("");
		}
		return spannableString;
	}
}
