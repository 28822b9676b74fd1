// Stand-in for the IM SDK's UI kit: draws a position message as its place text; a tap opens a map app at the position.
package io.rong.imkit.widget.provider;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import io.rong.message.LocationMessage;

@ProviderTag(messageContent = LocationMessage.class, showReadState = true)
public class LocationMessageItemProvider extends IContainerItemProvider.MessageProvider<LocationMessage> {
    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_text_message, group, false);
    }

    /**
     * This stub shows the place as text in a plain bubble, whereas the kit draws a map thumbnail
     * with the place name.
     */
    @Override
    public void bindView(View v, int position, LocationMessage content, UIMessage message) {
        TextView text = (TextView) v;
        text.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
        text.setText(RongContext.getInstance().getString(R.string.rc_message_content_location) + " " + content.getPoi());
    }

    @Override
    public Spannable getContentSummary(LocationMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_location));
    }

    /**
     * This stub hands a geo URI to any map app, ignoring failure, whereas the kit opens its own
     * location screen.
     */
    @Override
    public void onItemClick(View view, int position, LocationMessage content, UIMessage message) {
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + content.getLat() + "," + content.getLng())));
        } catch (ActivityNotFoundException e) {
            // no map app on this device
        }
    }
}
