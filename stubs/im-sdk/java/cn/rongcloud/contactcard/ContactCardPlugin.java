// Stand-in for the contact-card module's plug-in: the app picks a contact (a UserInfo under "contact" in the result), the app's info provider fills it in, and the card is sent.
package cn.rongcloud.contactcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import cn.rongcloud.contactcard.message.ContactMessage;

import java.util.List;

public class ContactCardPlugin implements IPluginModule {
    private static final int REQUEST_CONTACT = 55;
    private final IContactCardSelectListProvider selectListProvider;
    private final IContactCardInfoProvider infoProvider;
    private RongExtension extension;

    ContactCardPlugin(IContactCardSelectListProvider selectListProvider, IContactCardInfoProvider infoProvider) {
        this.selectListProvider = selectListProvider;
        this.infoProvider = infoProvider;
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        // A flat colour stands in for the plug-in's icon here, where the library's plug-in shows
        // an icon image.
        return new ColorDrawable(0xFF795548);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_plugin_contact_card);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        this.extension = extension;
        if (selectListProvider != null) {
            selectListProvider.onContactPluginClick(REQUEST_CONTACT, currentFragment, extension, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CONTACT || resultCode != Activity.RESULT_OK || data == null || extension == null) {
            return;
        }
        UserInfo picked = data.getParcelableExtra("contact");
        if (picked == null) {
            return;
        }
        final String targetId = extension.getTargetId();
        final io.rong.imlib.model.Conversation.ConversationType type = extension.getConversationType();
        String portrait = picked.getPortraitUri() == null ? null : picked.getPortraitUri().toString();
        infoProvider.getContactAppointedInfoProvider(picked.getUserId(), picked.getName(), portrait,
                new IContactCardInfoProvider.IContactCardInfoCallback() {
                    @Override
                    public void getContactCardInfoCallback(List<? extends UserInfo> list) {
                        if (list == null || list.isEmpty()) {
                            return;
                        }
                        UserInfo card = list.get(0);
                        String me = RongIM.getInstance().getCurrentUserId();
                        UserInfo mine = RongUserInfoManager.getInstance().getUserInfo(me);
                        ContactMessage content = ContactMessage.obtain(card.getUserId(), card.getName(),
                                card.getPortraitUri() == null ? null : card.getPortraitUri().toString(), me, mine == null ? null : mine.getName(), null);
                        RongIM.getInstance().sendMessage(Message.obtain(targetId, type, content), null, null,
                                (IRongCallback.ISendMessageCallback) null);
                    }
                });
    }
}
