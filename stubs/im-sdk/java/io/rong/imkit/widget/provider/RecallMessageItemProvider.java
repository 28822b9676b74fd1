// Stand-in for the IM SDK's UI kit: draws a recall notice as a centred line naming who recalled.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

@ProviderTag(messageContent = RecallNotificationMessage.class, showPortrait = false, centerInHorizontal = true, showSummaryWithName = false)
public class RecallMessageItemProvider extends IContainerItemProvider.MessageProvider<RecallNotificationMessage> {
    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_information_notification_message, group, false);
    }

    @Override
    public void bindView(View v, int position, RecallNotificationMessage content, UIMessage message) {
        ((TextView) v.findViewById(R.id.rc_msg)).setText(getContentSummary(content));
    }

    @Override
    public Spannable getContentSummary(RecallNotificationMessage data) {
        if (data == null || data.getOperatorId() == null) {
            return null;
        }
        if (data.getOperatorId().equals(RongIM.getInstance().getCurrentUserId())) {
            return new SpannableString(RongContext.getInstance().getString(R.string.rc_you_recalled_a_message));
        }
        UserInfo user = RongUserInfoManager.getInstance().getUserInfo(data.getOperatorId());
        String name = user != null && user.getName() != null ? user.getName() : data.getOperatorId();
        return new SpannableString(name + RongContext.getInstance().getString(R.string.rc_recalled_a_message));
    }

    @Override
    public void onItemClick(View view, int position, RecallNotificationMessage content, UIMessage message) {
    }
}
