/*
 * Turns general group notifications into one line of centred text. bindView shows the Spannable
 * that getContentSummary builds, so the list item and the conversation summary read the same.
 * getContentSummary switches on the action type. Mute add and mute remove join target names with
 * the rce_group_member_split string, show the current user as rce_group_mute_you, and pick a
 * singular or plural template. Rename, create and notice-clear name the operator, or rc_item_you
 * for the current user, while dismiss and owner change put a name before a fixed suffix. Names
 * come from GroupTask.getDisplayName given the group id, the user id and the name carried in the
 * message.
 */
package cn.rongcloud.rce.provider;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;

import io.rong.imkit.R;
import io.rong.imkit.model.ProviderTag;

import java.util.List;

@ProviderTag(messageContent = GroupNotifyMessage.class, showProgress = false, centerInHorizontal = true, showSummaryWithName = false, showPortrait = false)
public class GroupNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupNotifyMessage> {

    @Override
    public void bindView(View v, GroupNotifyMessage data) {
        ViewHolder holder = (ViewHolder) v.getTag();
        Spannable spannable = getContentSummary(data);
        holder.contentTextView.setText(spannable);
    }

    @Override
    public Spannable getContentSummary(GroupNotifyMessage data) {
        // tempName collects joined names and starts empty so the first append adds no separator.
        // creator and name are only set in the cases that use them.
        String tempName = "", creator = null, name = null;
        SpannableString spannableString = new SpannableString("");
        switch (data.getActionType()) {
            // A plain notice action keeps the empty summary created above.
            case ACTION_NOTICE:
                break;
            case ACTION_MUTE_ADD:
				List<String> targetUserNames = data.getTargetUserNames();
				List<String> targetUserIds = data.getTargetUserIds();


				// Names and ids are read at the same index, so both lists must match in length and
				// order.
				if ( targetUserNames!= null) {

					for (int i = 0; i < targetUserNames.size(); i++) {
						// The separator is added only from the second name on: targets A and B
						// give A, then the separator, then B.
						if (i == 0) {

							// The current user's entry becomes the rce_group_mute_you string
							// instead of a display name.
							if (targetUserIds.get(i).equals(IMTask.IMKitApi.getCurrentUserId())) {
								tempName += RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_mute_you);
							} else {
								tempName += GroupTask.getInstance().getDisplayName(data.getGroupId(),targetUserIds.get(i),targetUserNames.get(i));
							}
						} else {
							if (targetUserIds.get(i).equals(IMTask.IMKitApi.getCurrentUserId())) {
								tempName += RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_member_split)+RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_mute_you);
							} else {
								tempName += RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_member_split)+GroupTask.getInstance().getDisplayName(data.getGroupId(),targetUserIds.get(i),targetUserNames.get(i));
							}
						}
					}
				}

				// The singular rce_group_member_mute_on template is used only for exactly one
				// target who is not the current user. A lone current-user target, or several
				// targets, use the plural template. For example, one target B gives
				// rce_group_member_mute_on filled with B.
				if (targetUserNames.size() == 1 &&  !targetUserIds.get(0).equals(IMTask.IMKitApi.getCurrentUserId())){
					spannableString = new SpannableString(RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_member_mute_on, tempName));
				}else{
					spannableString = new SpannableString(RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_members_mute_on, tempName));
				}
				break;
			case ACTION_MUTE_REMOVE:
				// Same steps as the mute-add case, ending in the mute-off templates.
				List<String> names = data.getTargetUserNames();
				List<String> ids = data.getTargetUserIds();


				if ( names!= null) {

					for (int i = 0; i < names.size(); i++) {
						if (i == 0) {

							if (ids.get(i).equals(IMTask.IMKitApi.getCurrentUserId())) {
								tempName += RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_mute_you);
							} else {
								tempName += GroupTask.getInstance().getDisplayName(data.getGroupId(),ids.get(i),names.get(i));

							}
						} else {
							if (ids.get(i).equals(IMTask.IMKitApi.getCurrentUserId())) {
								tempName += RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_member_split)+RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_mute_you);
							} else {
								tempName += RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_member_split)+GroupTask.getInstance().getDisplayName(data.getGroupId(),ids.get(i),names.get(i));

							}
						}
					}
				}

				if (names.size() == 1 &&  !ids.get(0).equals(IMTask.IMKitApi.getCurrentUserId())){
					spannableString = new SpannableString(RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_member_mute_off, tempName));
				}else{
					spannableString = new SpannableString(RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_members_mute_off, tempName));
				}
				break;
			case ACTION_MUTE_OPEN:
				// Whole-group mute on and off take no names.
				spannableString =new SpannableString(RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_all_mute_on));
				break;
			case ACTION_MUTE_CLOSE:
				spannableString =new SpannableString(RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_all_mute_off));
				break;
			case ACTION_RENAME: //群名称改变事件
                name = data.getGroupName();
                if (data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                    tempName = RceApp.application.getString(R.string.rc_item_you);
                } else {
					tempName = GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getOperatorId(),data.getOperatorName());
                }

                // The new group name is wrapped in double quotes before it fills the second format
                // argument, after the operator.
                spannableString = new SpannableString(RceApp.application.getString(R.string.rc_item_change_group_name, tempName, "\"" + name + "\""));
                break;
            case ACTION_DISMISS://解散群
				// Dismissal always uses the operator's display name, even when the operator is the
				// current user.
				creator = GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getOperatorId(),data.getOperatorName());
                spannableString = new SpannableString(creator + RceApp.application.getString(R.string.rc_item_dismiss_groups));
                break;
            case ACTION_UPDATE_GROUP_MANAGER://更新群主
				// The first target, not the operator, is named as the new owner, shown as
				// rc_item_you when that target is the current user.
				String operatorName = data.getTargetUserIds().get(0).equals(IMTask.IMKitApi.getCurrentUserId()) ? RceApp.application.getString(R.string.rc_item_you) : GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getTargetUserIds().get(0),data.getTargetUserNames().get(0));
                spannableString = new SpannableString(operatorName + RceApp.application.getString(cn.rongcloud.rce.R.string.rce_become_new_group_owner));
                break;
            case ACTION_CREATE:// 创建群
                // The creator is the operator's display name unless the operator is the current
                // user.
                if (!data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                    creator = GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getOperatorId(),data.getOperatorName());
                } else {
                    creator = RceApp.application.getString(R.string.rc_item_you);
                }
                spannableString = new SpannableString(RceApp.application.getString(R.string.rc_item_created_group, creator));
                break;
            case ACTION_NOTICE_DELETE:
                if (!data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                    creator = GroupTask.getInstance().getDisplayName(data.getGroupId(),data.getOperatorId(),data.getOperatorName());
                } else {
                    creator = RceApp.application.getString(R.string.rc_item_you);
                }

                // Same operator choice as group creation, with the notice-cleared suffix appended.
                spannableString = new SpannableString(creator + RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_notice_cleared));
                break;
            default:
                // Any action type without its own case falls back to the kit's rc_message_unknown
                // string.
                spannableString = new SpannableString(RceApp.application.getString(R.string.rc_message_unknown));
                break;
        }


        return spannableString;
    }

}
