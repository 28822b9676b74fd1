/*
 * Process-wide entry point for conference calls. init builds the single instance, which owns a
 * ConferenceCallManager, registers three conference message types with RongIMClient and installs a
 * message router. Every public request is packed into an android.os.Message with its own what
 * code, with arguments in obj or a Bundle, and handed to the manager through sendMessage. Incoming
 * conference messages take the same route, while the read-only queries and listener setters go
 * straight to the manager. getInstance returns null until init has run.
 */
package cn.rongcloud.rce.lib.conference;

import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.conference.message.ConferenceCallParticipantUpdateMessage;
import cn.rongcloud.rce.lib.conference.message.ConferenceCallPingMessage;
import cn.rongcloud.rce.lib.conference.message.ConferenceCallUpdateMessage;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class ConferenceCallClient {
    private final static String TAG = ConferenceCallClient.class.getSimpleName();

    /**
     * Replaced on every init call, and each call also creates a fresh manager and adds another
     * router.
     */
    private static ConferenceCallClient client;

    private ConferenceCallManager conferenceCallManager;
    /**
     * Maximum age in milliseconds, one minute, that an incoming conference message may have and
     * still be forwarded.
     */
    private final static int CONFERENCE_TIMEOUT_INTERVAL = 60 * 1000;

    private ConferenceCallClient(HttpClientHelper httpClient) {
        conferenceCallManager = new ConferenceCallManager(httpClient);
        // A registration failure is only printed; construction carries on and the router is still
        // installed.
        try {
            RongIMClient.registerMessageType(ConferenceCallUpdateMessage.class);
            RongIMClient.registerMessageType(ConferenceCallParticipantUpdateMessage.class);
            RongIMClient.registerMessageType(ConferenceCallPingMessage.class);
        } catch (AnnotationNotFoundException e) {
            e.printStackTrace();
        }

        ModuleManager.addMessageRouter(new ModuleManager.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean offline, int cmdLeft) {
                boolean result = isConferenceCallMessage(message);
                if (result && getDeltaTime(message.getSentTime()) < CONFERENCE_TIMEOUT_INTERVAL) {
                    if (offline) {
                        result = true;
                    } else {
                        RceLog.d(TAG, "conference call msg onReceived left = " + left);
                        transferMessage(message);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Message age in ms: local time corrected by RongIMClient's delta time, minus the send time.
     * Example: now 1,000,000, delta 2,000 and sent 990,000 give 8,000, which is under the 60,000
     * limit.
     */
    private long getDeltaTime(long sendTime) {
        long deltaTime = RongIMClient.getInstance().getDeltaTime();
        return System.currentTimeMillis() - deltaTime - sendTime;
    }

    public static ConferenceCallClient getInstance() {
        return client;
    }

    public static void init(HttpClientHelper httpClient) {
        client = new ConferenceCallClient(httpClient);
    }

    private boolean isConferenceCallMessage(Message message) {
        return (message.getContent() instanceof ConferenceCallParticipantUpdateMessage)
                || (message.getContent() instanceof ConferenceCallUpdateMessage)
                || (message.getContent() instanceof ConferenceCallPingMessage);
    }

    /**
     * Each of the three message classes gets its own what code; any other content is dropped
     * without notice.
     */
    private void transferMessage(Message obj) {
        if (obj.getContent() instanceof ConferenceCallParticipantUpdateMessage) {
            android.os.Message message = android.os.Message.obtain();
            message.what = 31;
            message.obj = obj;
            conferenceCallManager.sendMessage(message);
        } else if (obj.getContent() instanceof ConferenceCallUpdateMessage) {
            android.os.Message message = android.os.Message.obtain();
            message.what = 30;
            message.obj = obj;
            conferenceCallManager.sendMessage(message);
        } else if (obj.getContent() instanceof ConferenceCallPingMessage) {
            android.os.Message message = android.os.Message.obtain();
            message.what = 32;
            message.obj = obj;
            conferenceCallManager.sendMessage(message);
        }
    }

    /**
     * Does nothing when both lists are null. Otherwise the session is seeded with both lists,
     * either of which may be null, and travels in obj.
     */
    public void createConference(List<String> userIds, List<String> phoneNumbers) {
        if (userIds != null || phoneNumbers != null) {
            android.os.Message message = android.os.Message.obtain();
            message.what = 10;
            ConferenceCallSession conferenceCallSession = new ConferenceCallSession();
            conferenceCallSession.initParticipantsStatus(userIds);
            conferenceCallSession.initExternalParticipantsStatus(phoneNumbers);
            message.obj = conferenceCallSession;
            conferenceCallManager.sendMessage(message);
        }
    }

    /**
     * Carries no data; only the what code tells the manager which action to run.
     */
    public void destroy() {
        android.os.Message message = android.os.Message.obtain();
        message.what = 11;
        conferenceCallManager.sendMessage(message);
    }

    public ConferenceCallInfo getConferenceCallInfo() {
        return conferenceCallManager.getConferenceCallInfo();
    }

    /**
     * Skipped when both lists are null; the arguments travel in a Bundle under "ids" and
     * "numbers".
     */
    public void inviteParticipants(ArrayList<String> userIds, ArrayList<String> phoneNumbers) {
        if (userIds != null || phoneNumbers != null) {
            android.os.Message message = android.os.Message.obtain();
            message.what = 13;
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("ids", userIds);
            bundle.putStringArrayList("numbers", phoneNumbers);
            message.setData(bundle);
            conferenceCallManager.sendMessage(message);
        }
    }

    public boolean isConferenceCallActive() {
        return conferenceCallManager.isConferenceCallActive();
    }

    /**
     * Like destroy, this posts only a what code, with no data attached.
     */
    public void quit() {
        android.os.Message message = android.os.Message.obtain();
        message.what = 12;
        conferenceCallManager.sendMessage(message);
    }

    /**
     * Posted without any argument check; id and number go into the Bundle as given, possibly null.
     */
    public void redialUser(String id, String phoneNumber) {
        android.os.Message message = android.os.Message.obtain();
        message.what = 15;
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("number", phoneNumber);
        message.setData(bundle);
        conferenceCallManager.sendMessage(message);
    }

    public void removeParticipant(String id, String phoneNumber) {
        // Needs a non-empty user ID or phone number; with neither, nothing is posted.
        if (!TextUtils.isEmpty(id) || !TextUtils.isEmpty(phoneNumber)) {
            android.os.Message message = android.os.Message.obtain();
            message.what = 14;
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("number", phoneNumber);
            message.setData(bundle);
            conferenceCallManager.sendMessage(message);
        }
    }

    public void setConferenceCallListener(IConferenceCallListener conferenceCallListener) {
        conferenceCallManager.setConferenceCallListener(conferenceCallListener);
    }

    public void setConferenceCallReceivedListener(IConferenceCallReceivedListener conferenceCallReceivedListener) {
        conferenceCallManager.setReceivedConferenceCallListener(conferenceCallReceivedListener);
    }

    /**
     * 设置静音
     */
    public void setMute(boolean mute, String id, String number) {
        // The muted flag and its target travel in the Bundle under "muted", "id" and "number".
        android.os.Message message = android.os.Message.obtain();
        message.what = 16;
        Bundle bundle = new Bundle();
        bundle.putBoolean("muted", mute);
        bundle.putString("id", id);
        bundle.putString("number", number);
        message.setData(bundle);
        conferenceCallManager.sendMessage(message);
    }
}
