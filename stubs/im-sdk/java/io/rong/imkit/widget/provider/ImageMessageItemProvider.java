// Stand-in for the IM SDK's UI kit: draws a picture message as its thumbnail through the image loader.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.message.ImageMessage;

@ProviderTag(messageContent = ImageMessage.class, showReadState = true)
public class ImageMessageItemProvider extends IContainerItemProvider.MessageProvider<ImageMessage> {
    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_image_message, group, false);
    }

    @Override
    public void bindView(View v, int position, ImageMessage content, UIMessage message) {
        Uri picture = content.getThumUri() != null ? content.getThumUri()
                : content.getLocalPath() != null ? content.getLocalPath() : content.getRemoteUri();
        ((AsyncImageView) v).setAvatar(picture);
    }

    @Override
    public Spannable getContentSummary(ImageMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_image));
    }

    /**
     * A tap on a picture does nothing in this stub, whereas the kit's provider opens its picture
     * viewer.
     */
    @Override
    public void onItemClick(View view, int position, ImageMessage content, UIMessage message) {
    }
}
