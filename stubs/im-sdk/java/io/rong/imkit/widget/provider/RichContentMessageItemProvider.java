// Stand-in for the IM SDK's UI kit: draws a link message as its title and text; a tap opens the link in the kit's web screen.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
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
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;

@ProviderTag(messageContent = RichContentMessage.class, showReadState = true)
public class RichContentMessageItemProvider extends IContainerItemProvider.MessageProvider<RichContentMessage> {
    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_text_message, group, false);
    }

    @Override
    public void bindView(View v, int position, RichContentMessage content, UIMessage message) {
        TextView text = (TextView) v;
        text.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
        text.setText(content.getTitle() + "\n" + content.getContent());
    }

    @Override
    public Spannable getContentSummary(RichContentMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_rich_text) + data.getTitle());
    }

    @Override
    public void onItemClick(View view, int position, RichContentMessage content, UIMessage message) {
        if (content.getUrl() != null) {
            view.getContext().startActivity(new Intent("io.rong.imkit.intent.action.webview")
                    .setPackage(view.getContext().getPackageName()).putExtra("url", content.getUrl()));
        }
    }
}
