package cn.rongcloud.rce.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.chat.ChatActivity;
import cn.rongcloud.rce.ui.chat.LoggedIn;
import io.rong.callkit.CallScreenActivity;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.message.CallSignalMessage;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import standin.server.StubServer;

/** A one-to-one call through the call kit and the relay, and the call log that it leaves in the calls screen. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneCallTest {
    private StubServer server;
    private Application app;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("zhangwei");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        LoggedIn.out(server);
    }

    @Test
    public void aVoiceCallFromTheChatIsAnsweredHungUpAndCalledBackFromTheCallLog() throws Exception {
        RongIM.getInstance().startConversation(app, Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        click(chat.findViewById(R.id.rc_extension), "More", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(chat.findViewById(R.id.rc_extension), "Voice call", View.FIND_VIEWS_WITH_TEXT);
        CallScreenActivity caller = Robolectric.buildActivity(CallScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // Li Na's client gets the invitation through the relay and answers it
        CallSignalMessage[] invite = {null};
        await(() -> (invite[0] = signalTo("u2")) != null);
        assertEquals(CallSignalMessage.INVITE, invite[0].getKind());
        signal("u2", new CallSignalMessage(CallSignalMessage.ACCEPT, invite[0].getCallId(), null, RongCallCommon.CallMediaType.AUDIO,
                Arrays.asList("u1", "u2"), null));
        TextView state = caller.findViewById(R.id.rc_voip_call_state);
        await(() -> "Connected".contentEquals(state.getText()));
        assertEquals("Connected", state.getText().toString());
        caller.findViewById(R.id.rc_voip_call_hang_up).performClick();
        await(caller::isFinishing);
        assertEquals(CallSignalMessage.HANGUP, signalTo("u2").getKind());

        // the me tab leads to the calls screen, whose log shows the call to Li Na
        RceActivity main = Robolectric.buildActivity(RceActivity.class, new Intent(app, RceActivity.class).putExtra("initialTabIndex", 2))
                .setup().get();
        main.findViewById(R.id.liv_me_call).performClick();
        CallActivity calls = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View row = row(calls, "Li Na");
        assertEquals("Voice call", ((TextView) row.findViewById(R.id.rce_call_type)).getText().toString());

        // a tap on the row offers to call back
        row.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent callBack = shadowOf(app).getNextStartedActivity();
        assertEquals(CallScreenActivity.ACTION_SINGLE_AUDIO, callBack.getAction());
        assertEquals("u2", callBack.getStringExtra("targetId"));
    }

    @Test
    public void anIncomingCallThatTheCallerCancelsIsLoggedAsMissed() throws Exception {
        signal("u2", new CallSignalMessage(CallSignalMessage.INVITE, "c1", null, RongCallCommon.CallMediaType.VIDEO,
                Arrays.asList("u2", "u1"), null));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        CallScreenActivity callee = Robolectric.buildActivity(CallScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Incoming call…", ((TextView) callee.findViewById(R.id.rc_voip_call_state)).getText().toString());
        assertEquals(View.VISIBLE, callee.findViewById(R.id.rc_voip_call_accept).getVisibility());

        signal("u2", new CallSignalMessage(CallSignalMessage.HANGUP, "c1", null, RongCallCommon.CallMediaType.VIDEO,
                Arrays.asList("u1"), RongCallCommon.CallDisconnectedReason.CANCEL));
        await(callee::isFinishing);
        View row = row(Robolectric.buildActivity(CallActivity.class).setup().get(), "Li Na");
        assertEquals("Video call", ((TextView) row.findViewById(R.id.rce_call_type)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.rce_call_log_remind_text),
                ((TextView) row.findViewById(R.id.rce_title)).getCurrentTextColor());
    }

    private static void click(View parent, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, text, flags);
        found.get(0).performClick();
    }

    /** The only row of the calls screen's log, once it shows the callee's name. */
    private static View row(CallActivity calls, String name) throws InterruptedException {
        RecyclerView list = calls.findViewById(R.id.callLog_recyclerview);
        await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        TextView title = row.itemView.findViewById(R.id.rce_title);
        await(() -> name.contentEquals(title.getText()));
        assertEquals(name, title.getText().toString());
        return row.itemView;
    }

    /** The last call signal that the relay queued for a user (null if none), as that user's client gets it. */
    private CallSignalMessage signalTo(String userId) {
        CallSignalMessage last = null;
        List<JsonObject> queued;
        try {
            queued = server.state().take(userId, 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        for (JsonObject m : queued) {
            if ("RC:VCSignal".equals(m.get("objectName").getAsString())) {
                last = new CallSignalMessage(Base64.getDecoder().decode(m.get("content").getAsString()));
            }
        }
        return last;
    }

    /** A call signal from another user's client to the one logged in here, through the relay. */
    private void signal(String fromUserId, CallSignalMessage signal) throws Exception {
        LoggedIn.peerSends(server, fromUserId, 1, "u1", "RC:VCSignal", new String(signal.encode(), "UTF-8"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            LoggedIn.idle();
        }
    }
}
