// Stand-in for the IM SDK's UI kit: draws a voice message as its length; a tap plays it.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.media.MediaPlayer;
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
import io.rong.message.VoiceMessage;

@ProviderTag(messageContent = VoiceMessage.class, showReadState = true)
public class VoiceMessageItemProvider extends IContainerItemProvider.MessageProvider<VoiceMessage> {
    private MediaPlayer player;

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_text_message, group, false);
    }

    @Override
    public void bindView(View v, int position, VoiceMessage content, UIMessage message) {
        TextView text = (TextView) v;
        text.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
        text.setText("\u25B6 " + content.getDuration() + "\"");
    }

    @Override
    public Spannable getContentSummary(VoiceMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_voice));
    }

    /** Plays the recording; a tap while one plays stops it first. */
    @Override
    public void onItemClick(View view, int position, VoiceMessage content, UIMessage message) {
        if (player != null) {
            player.release();
            player = null;
        }
        if (content.getUri() != null) {
            player = MediaPlayer.create(view.getContext(), content.getUri());
            if (player != null) {
                player.start();
            }
        }
    }
}
