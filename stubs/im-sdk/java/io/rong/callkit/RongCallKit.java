// Stand-in for the call SDK's UI kit: starts calls by opening the kit's call screen, which runs the call through the core stand-in's RongCallClient, and opens it for calls that others start.
package io.rong.callkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.rong.calllib.IRongReceivedCallListener;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imkit.RongContext;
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
        start(context, intent, RongCallAction.ACTION_OUTGOING_CALL);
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
        start(context, intent, RongCallAction.ACTION_OUTGOING_CALL);
    }

    /** The kit (started with the IM kit) opens its call screen for each call that another user starts to this one. */
    public static void listenForIncomingCalls() {
        RongCallClient.setReceivedCallListener(new IRongReceivedCallListener() {
            @Override
            public void onReceivedCall(RongCallSession session) {
                Intent intent = new Intent(session.getMediaType() == RongCallCommon.CallMediaType.AUDIO
                        ? CallScreenActivity.ACTION_SINGLE_AUDIO : CallScreenActivity.ACTION_SINGLE_VIDEO);
                intent.putExtra("conversationType", Conversation.ConversationType.PRIVATE.getName().toLowerCase(Locale.US));
                intent.putExtra("targetId", session.getCallerUserId());
                start(RongContext.getInstance(), intent, RongCallAction.ACTION_INCOMING_CALL);
            }
        });
    }

    private static void start(Context context, Intent intent, RongCallAction action) {
        intent.putExtra("callAction", action.getName());
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
