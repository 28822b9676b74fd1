// Stand-in for the IM SDK's UI kit image and file plug-ins: picks content with the system picker and sends it as a media message.
package io.rong.imkit.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;

public class PickAndSendPlugin implements IPluginModule {
    private final boolean image;
    private RongExtension extension;

    private PickAndSendPlugin(boolean image) {
        this.image = image;
    }

    public static PickAndSendPlugin image() {
        return new PickAndSendPlugin(true);
    }

    public static PickAndSendPlugin file() {
        return new PickAndSendPlugin(false);
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return new ColorDrawable(image ? 0xFF2196F3 : 0xFF9E9E9E);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(image ? R.string.rc_plugin_image : R.string.rc_plugin_file);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        this.extension = extension;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(image ? "image/*" : "*/*").addCategory(Intent.CATEGORY_OPENABLE);
        extension.startActivityForPluginResult(intent, 1, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || extension == null) {
            return;
        }
        Uri uri = data.getData();
        MessageContent content = image ? ImageMessage.obtain(uri, uri) : FileMessage.obtain(uri);
        RongIM.getInstance().sendMediaMessage(Message.obtain(extension.getTargetId(), extension.getConversationType(), content), null, null, null);
    }
}
