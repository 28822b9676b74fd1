// Stand-in for the call SDK's UI kit: starts calls by opening the kit's call screen, which runs the call through the core stand-in's RongCallClient.
package io.rong.callkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Locale;

public class RongCallKit {
    public enum CallMediaType {
        CALL_MEDIA_TYPE_AUDIO, CALL_MEDIA_TYPE_VIDEO
    }

    public interface OnGroupMembersResult {
        void onGotMemberList(ArrayList<String> members);
    }

    public interface GroupMembersProvider {
        /** The members now, or null and later through the result. */
        ArrayList<String> getMemberList(String groupId, OnGroupMembersResult result);
    }

    private static GroupMembersProvider groupMembersProvider;
    private static RongCallCustomerHandlerListener customerHandlerListener;

    public static void setGroupMemberProvider(GroupMembersProvider provider) {
        groupMembersProvider = provider;
    }

    public static GroupMembersProvider getGroupMemberProvider() {
        return groupMembersProvider;
    }

    public static void setCustomerHandlerListener(RongCallCustomerHandlerListener listener) {
        customerHandlerListener = listener;
    }

    public static RongCallCustomerHandlerListener getCustomerHandlerListener() {
        return customerHandlerListener;
    }

    public static void startSingleCall(Context context, String targetId, CallMediaType mediaType) {
        Intent intent = new Intent(mediaType == CallMediaType.CALL_MEDIA_TYPE_AUDIO
                ? CallScreenActivity.ACTION_SINGLE_AUDIO : CallScreenActivity.ACTION_SINGLE_VIDEO);
        intent.putExtra("conversationType", Conversation.ConversationType.PRIVATE.getName().toLowerCase(Locale.US));
        intent.putExtra("targetId", targetId);
        start(context, intent);
    }

    /** A call with several users outside any group. */
    public static void startMultiCall(Context context, ArrayList<String> userIds, CallMediaType mediaType) {
        startMultiCall(context, Conversation.ConversationType.NONE, null, mediaType, userIds);
    }

    public static void startMultiCall(Context context, Conversation.ConversationType type, String targetId, CallMediaType mediaType,
                                      ArrayList<String> userIds) {
        Intent intent = new Intent(mediaType == CallMediaType.CALL_MEDIA_TYPE_AUDIO
                ? CallScreenActivity.ACTION_MULTI_AUDIO : CallScreenActivity.ACTION_MULTI_VIDEO);
        intent.putExtra("conversationType", type.getName().toLowerCase(Locale.US));
        intent.putExtra("targetId", targetId);
        intent.putStringArrayListExtra("invitedUsers", userIds);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        intent.putExtra("callAction", RongCallAction.ACTION_OUTGOING_CALL.getName());
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
