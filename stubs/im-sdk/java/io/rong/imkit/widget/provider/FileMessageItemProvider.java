// Stand-in for the IM SDK's UI kit: draws a file message as its type icon, name and size.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

@ProviderTag(messageContent = FileMessage.class, showReadState = true)
public class FileMessageItemProvider extends IContainerItemProvider.MessageProvider<FileMessage> {
    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_text_message, group, false);
    }

    @Override
    public void bindView(View v, int position, FileMessage content, UIMessage message) {
        TextView text = (TextView) v;
        text.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
        String name = content.getName() == null ? "" : content.getName();
        text.setCompoundDrawablesWithIntrinsicBounds(FileTypeUtils.fileTypeImageId(name), 0, 0, 0);
        text.setCompoundDrawablePadding(8);
        text.setText(name + "\n" + Formatter.formatFileSize(v.getContext(), content.getSize()));
    }

    @Override
    public Spannable getContentSummary(FileMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_file) + (data.getName() == null ? "" : data.getName()));
    }

    /**
     * A tap on a file message does nothing in this stub, whereas the kit's provider opens its file
     * preview screen.
     */
    @Override
    public void onItemClick(View view, int position, FileMessage content, UIMessage message) {
    }
}
