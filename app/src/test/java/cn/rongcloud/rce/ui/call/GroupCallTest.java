package cn.rongcloud.rce.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.nio.charset.StandardCharsets;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.chat.ChatActivity;
import cn.rongcloud.rce.ui.chat.LoggedIn;
import cn.rongcloud.rce.ui.chat.RelayClient;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import io.rong.callkit.CallScreenActivity;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.calllib.message.CallSignalMessage;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/** A voice call from a group chat: the call screen names the call's other users, its add-member button invites one more colleague, and it goes on without a callee who declines until the last one does; a callee's side of a group call. */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest extends LoggedIn {
    /** Wang Fang's voice call from the Mobile Team's chat (More → Voice call) to Li Na and Liu Yang: its screen. */
    private static CallScreenActivity groupCall() throws Exception {
        logInAs("wangfang");
        Application app = RuntimeEnvironment.getApplication();
        ChatActivity chat = openChat(Conversation.ConversationType.GROUP, "g1", "Mobile Team");
        shadowOf(app).clearNextStartedActivities();
        click(chat.findViewById(R.id.rc_extension), "More", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(chat.findViewById(R.id.rc_extension), "Voice call", View.FIND_VIEWS_WITH_TEXT);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(CallScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aColleagueAddedDuringTheCallIsInvited() throws Exception {
        CallScreenActivity call = groupCall();
        TextView title = call.findViewById(R.id.rc_voip_call_title);
        await(() -> "Li Na, Liu Yang".contentEquals(title.getText()));
        assertEquals("Li Na, Liu Yang", title.getText().toString());
        CallSignalMessage[] invite = {null, null};
        await(() -> (invite[0] = signalTo("u2")) != null);

        call.findViewById(R.id.rc_voip_call_add_member).performClick();
        Intent add = shadowOf(call).getNextStartedActivityForResult().intent;
        CallAddMemberSelectActivity picker = Robolectric.buildActivity(CallAddMemberSelectActivity.class, add).setup().get();
        RecyclerView rows = picker.findViewById(R.id.recyclerView);
        row(rows, picker.getString(R.string.rce_company_organization)).itemView.performClick();
        row(rows, "Operations").itemView.findViewById(R.id.nextLevelTextView).performClick();
        row(rows, "Chen Jing").itemView.performClick();
        // the picker hands on the call's users (the caller's own id among them), preselected, with the picked colleague
        await(() -> SelectContactActivity.getSelectedContacts().keySet().containsAll(Arrays.asList("u2", "u3", "u4", "u5")));
        picker.findViewById(R.id.confirmButton).performClick();
        shadowOf(call).receiveResult(add, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        await(() -> (invite[1] = signalTo("u5")) != null);
        assertEquals(CallSignalMessage.INVITE, invite[1].getKind());
        assertEquals(invite[0].getCallId(), invite[1].getCallId());
        await(() -> "Li Na, Liu Yang, Chen Jing".contentEquals(title.getText()));
        assertEquals("Li Na, Liu Yang, Chen Jing", title.getText().toString());
        call.findViewById(R.id.rc_voip_call_hang_up).performClick();
    }

    @Test
    public void theCallGoesOnWhenOneCalleeDeclinesAndEndsWhenTheLastDoes() throws Exception {
        CallScreenActivity call = groupCall();
        TextView title = call.findViewById(R.id.rc_voip_call_title);
        CallSignalMessage[] invite = {null};
        await(() -> (invite[0] = signalTo("u4")) != null);
        decline("lina", invite[0]);
        await(() -> "Liu Yang".contentEquals(title.getText()));
        assertEquals("Liu Yang", title.getText().toString());
        assertFalse(call.isFinishing());
        decline("liuyang", invite[0]);
        await(call::isFinishing);
        assertTrue(call.isFinishing());
    }

    @Test
    public void aCalleeFindsTheSummaryOfACallFromTheGroupChatInThatChat() throws Exception {
        logIn("zhaolei");
        // Chen Jing calls Zhao Lei and Zhang Wei from the flight group's chat, then cancels
        CallSignalMessage invite = new CallSignalMessage(CallSignalMessage.INVITE, "c1", null, RongCallCommon.CallMediaType.AUDIO,
                Arrays.asList("u5", "u6", "u1"), null, Conversation.ConversationType.GROUP, "g2");
        CallScreenActivity callee = invitedBy("chenjing", invite);
        signal("chenjing", new CallSignalMessage(CallSignalMessage.HANGUP, "c1", null, RongCallCommon.CallMediaType.AUDIO,
                Arrays.asList("u6", "u1"), RongCallCommon.CallDisconnectedReason.CANCEL));
        await(callee::isFinishing);

        ListView messages = openChat(Conversation.ConversationType.GROUP, "g2", "Flight CA1831").findViewById(R.id.rc_list);
        await(() -> row(messages, android.R.id.text1, "[Voice call] 00:00") >= 0);
        assertTrue(row(messages, android.R.id.text1, "[Voice call] 00:00") >= 0);
    }

    @Test
    public void aHangUpFromOneTheCalleesCallNeverHadLeavesItGoing() throws Exception {
        logIn("zhangwei");
        // Zhao Lei calls Zhang Wei and Chen Jing; Zhang Wei answers
        CallSignalMessage invite = new CallSignalMessage(CallSignalMessage.INVITE, "c2", null, RongCallCommon.CallMediaType.AUDIO,
                Arrays.asList("u6", "u1", "u5"), null, Conversation.ConversationType.NONE, null);
        CallScreenActivity call = invitedBy("zhaolei", invite);
        call.findViewById(R.id.rc_voip_call_accept).performClick();
        TextView title = call.findViewById(R.id.rc_voip_call_title);
        assertEquals("Zhao Lei, Chen Jing", title.getText().toString());

        // Wang Fang, whom Zhao Lei added later, hangs up; then Chen Jing leaves
        decline("wangfang", invite);
        decline("chenjing", invite);
        await(() -> "Zhao Lei".contentEquals(title.getText()));
        assertEquals("Zhao Lei", title.getText().toString());
        assertFalse(call.isFinishing());
        call.findViewById(R.id.rc_voip_call_hang_up).performClick();
    }

    /** That user's client sends the invitation to the user of the app: the call screen that it opens here. */
    private static CallScreenActivity invitedBy(String account, CallSignalMessage invite) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities(); // the main screen's request for permissions
        signal(account, invite);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(CallScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** A callee's client declines the invitation: its hang-up signal reaches the caller. */
    private static void decline(String account, CallSignalMessage invite) throws Exception {
        signal(account, new CallSignalMessage(CallSignalMessage.HANGUP, invite.getCallId(), null, invite.getMediaType(),
                Arrays.asList(RongIMClient.getInstance().getCurrentUserId()), RongCallCommon.CallDisconnectedReason.REJECT));
    }

    /** A call signal from that user's client to the user of the app, through the relay. */
    private static void signal(String account, CallSignalMessage signal) throws Exception {
        RelayClient.logIn(server, account).send(1, RongIMClient.getInstance().getCurrentUserId(), "RC:VCSignal",
                new String(signal.encode(), StandardCharsets.UTF_8));
    }

    private static void click(View parent, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, text, flags);
        found.get(0).performClick();
    }

    /** The last signal of the app's current call that the relay queued for a user (null if none), as that user's client gets it; an earlier test's calls left theirs there too. */
    private static CallSignalMessage signalTo(String userId) {
        CallSignalMessage last = null;
        RongCallSession call = RongCallClient.getInstance().getCallSession();
        try {
            for (JsonObject m : server.state().take(userId, 0)) {
                if ("RC:VCSignal".equals(m.get("objectName").getAsString())) {
                    CallSignalMessage signal = new CallSignalMessage(Base64.getDecoder().decode(m.get("content").getAsString()));
                    if (call != null && call.getCallId().equals(signal.getCallId())) {
                        last = signal;
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return last;
    }
}
