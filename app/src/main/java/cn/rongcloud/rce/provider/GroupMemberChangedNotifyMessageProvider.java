/*
 * Turns group member changes (invite, kick, quit, join) into one line of centred text. bindView
 * shows exactly what getContentSummary returns. getContentSummary switches on the action type and
 * resolves each user through GroupTask.getDisplayName, using the group id, user id and the name
 * carried in the message.
 */
package cn.rongcloud.rce.provider;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;

import io.rong.imkit.R;
import io.rong.imkit.model.ProviderTag;

import java.util.List;

@ProviderTag(messageContent = GroupMemberChangedNotifyMessage.class, showProgress = false, centerInHorizontal = true, showSummaryWithName = false, showPortrait = false)
public class GroupMemberChangedNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupMemberChangedNotifyMessage> {
	private static final String TAG = GroupMemberChangedNotifyMessageProvider.class.getSimpleName();

	@Override
	public void bindView(View v, GroupMemberChangedNotifyMessage data) {
		ViewHolder holder = (ViewHolder) v.getTag();
		Spannable spannable = getContentSummary(data);
		holder.contentTextView.setText(spannable);
	}

	@Override
	public Spannable getContentSummary(GroupMemberChangedNotifyMessage data) {
		// Starts empty, so an unsupported action returns an empty summary rather than null.
		SpannableString spannableString = new SpannableString("");
		List<String> targetUserNames = data.getTargetUserNames();
		List<String> targetUserIds = data.getTargetUserIds();
		String tempName = "";
		switch (data.getActionType()) {
			case ACTION_INVITE:
				tempName = GroupTask.getInstance().getDisplayName(data.getGroupId(), data.getOperatorId(), data.getOperatorName());
				if (data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
					tempName = RceApp.application.getString(R.string.rc_item_you);
				}
				// The operator's name is not part of the text; the list starts empty
				tempName = "";
				// Names and ids are read at the same index, so both lists must have the same
				// length and order. Targets named A and B give "A,B", with no comma after the last
				// name.
				for (int i = 0; i < targetUserNames.size(); i++) {
					tempName += GroupTask.getInstance().getDisplayName(data.getGroupId(), targetUserIds.get(i), targetUserNames.get(i));
					if (i < targetUserNames.size() - 1) {
						tempName += ",";
					}
				}
				// When the only invitee is the current user, the joined list is replaced by the
				// rc_item_you string before filling rc_item_invitation.
				if (targetUserIds != null && targetUserIds.size() == 1 && IMTask.IMKitApi.getCurrentUserId().equals(targetUserIds.get(0))) {
					tempName = RceApp.application.getString(R.string.rc_item_you);
				}
				spannableString = new SpannableString(String.format(RceApp.application.getString(R.string.rc_item_invitation), tempName));
				break;
			case ACTION_KICK:
				tempName = GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getOperatorId(),data.getOperatorName());
				if (data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
					tempName = RceApp.application.getString(R.string.rc_item_you);
				}
				// The operator's name is not part of the text; the list starts empty
				tempName = "";
				if (targetUserNames != null) {
					// One target is resolved directly; several are joined by the loop below.
					if (targetUserNames.size() == 1) {
						tempName = GroupTask.getInstance().getDisplayName(data.getGroupId(),targetUserIds.get(0),targetUserNames.get(0));
					} else {
						for (int i = 0; i < targetUserNames.size(); i++) {
							String name = targetUserNames.get(i);
							tempName = tempName + GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getTargetUserIds().get(i),name) + ",";

						}
						// Drops the trailing comma left by the loop: targets A and B build "A,B,"
						// and this gives "A,B".
						tempName = tempName.substring(0, tempName.length() - 1);
					}
				}
				// A single kicked target who is the current user switches to the app's own
				// rc_item_remove_self template. Every other case fills the kit's
				// rc_item_remove_group_member template with the joined names.
				if (targetUserIds != null && targetUserIds.size() == 1 && IMTask.IMKitApi.getCurrentUserId().equals(targetUserIds.get(0))) {
					tempName = RceApp.application.getString(R.string.rc_item_you);
					spannableString = new SpannableString(String.format(RceApp.application.getString(cn.rongcloud.rce.R.string.rc_item_remove_self), tempName));
				} else {
					spannableString = new SpannableString(String.format(RceApp.application.getString(R.string.rc_item_remove_group_member), tempName));

				}
				break;
			case ACTION_QUIT:
				// Quit and join put the operator's display name before a fixed suffix string, with
				// no substitution for the current user.
				spannableString = new SpannableString(GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getOperatorId(),data.getOperatorName()) + RceApp.application.getString(R.string.rc_item_quit_groups));
				break;
			case ACTION_JOIN:
				spannableString = new SpannableString(GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getOperatorId(),data.getOperatorName()) + RceApp.application.getString(R.string.rc_item_join_group));
				break;
			default:
				// Other action types are only logged, and the initial empty SpannableString is
				// returned.
				RceLog.e(TAG,"not support action " + data.getActionType().name());
				break;
		}
		return spannableString;
	}

}
