// Stand-in for the call SDK's UI kit: a call plug-in; in a group it calls the members that the app's provider gives.
package io.rong.callkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

public abstract class CallPlugin implements IPluginModule {
    private final RongCallKit.CallMediaType mediaType;

    CallPlugin(RongCallKit.CallMediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        // A flat colour stands in for each call plug-in's icon here, where the library's plug-ins
        // show icon images.
        return new ColorDrawable(mediaType == RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO ? 0xFF009688 : 0xFF673AB7);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(mediaType == RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO
                ? R.string.rc_voip_audio : R.string.rc_voip_video);
    }

    @Override
    public void onClick(Fragment currentFragment, final RongExtension extension) {
        final Context context = currentFragment.getActivity();
        if (extension.getConversationType() != Conversation.ConversationType.GROUP) {
            RongCallKit.startSingleCall(context, extension.getTargetId(), mediaType);
            return;
        }
        RongCallKit.GroupMembersProvider provider = RongCallKit.getGroupMemberProvider();
        if (provider == null) {
            return;
        }
        RongCallKit.OnGroupMembersResult result = new RongCallKit.OnGroupMembersResult() {
            @Override
            public void onGotMemberList(ArrayList<String> members) {
                ArrayList<String> others = new ArrayList<>(members);
                others.remove(RongIMClient.getInstance().getCurrentUserId());
                RongCallKit.startMultiCall(context, Conversation.ConversationType.GROUP, extension.getTargetId(), mediaType, others);
            }
        };
        ArrayList<String> members = provider.getMemberList(extension.getTargetId(), result);
        if (members != null) {
            result.onGotMemberList(members);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
