// Stand-in for the contact-card module: draws a card (portrait and name) in a conversation; a tap goes to the app's listener.
package cn.rongcloud.contactcard;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import cn.rongcloud.contactcard.message.ContactMessage;

@ProviderTag(messageContent = ContactMessage.class, showReadState = true)
public class ContactMessageItemProvider extends IContainerItemProvider.MessageProvider<ContactMessage> {
    private final IContactCardClickListener clickListener;

    ContactMessageItemProvider(IContactCardClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_contact_card, group, false);
    }

    @Override
    public void bindView(View v, int position, ContactMessage content, UIMessage message) {
        v.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
        ((AsyncImageView) v.findViewById(R.id.rc_card_portrait)).setAvatar(content.getImgUrl(), 0);
        ((TextView) v.findViewById(R.id.rc_card_name)).setText(content.getName());
    }

    @Override
    public Spannable getContentSummary(ContactMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_card) + (data == null ? "" : data.getName()));
    }

    @Override
    public void onItemClick(View view, int position, ContactMessage content, UIMessage message) {
        if (clickListener != null) {
            clickListener.onContactCardClick(view, content);
        }
    }
}
