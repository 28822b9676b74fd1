/*
 * Tests one-to-one calls between the app's call screen and a second account that a RelayClient
 * drives by sending and reading RC:VCSignal messages. In the outgoing case, the chat's extension
 * starts the call screen, and the relay client reads the invite, answers it and then sees the
 * hang-up. After that the call log, reached from the me tab, holds one row that offers a call
 * back. In the incoming cases, an invite from the relay opens the call screen; a caller's cancel
 * is logged in the reminder colour, and an answered call is logged with the incoming icon.
 */
package cn.rongcloud.rce.ui.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.chat.ChatActivity;
import cn.rongcloud.rce.ui.chat.LoggedIn;
import cn.rongcloud.rce.ui.chat.RelayClient;
import io.rong.callkit.CallScreenActivity;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.message.CallSignalMessage;
import io.rong.imlib.model.Conversation;

/** A one-to-one call through the call kit and the relay, and the call log that it leaves in the calls screen. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneCallTest extends LoggedIn {

    @Test
    public void aVoiceCallFromTheChatIsAnsweredHungUpAndCalledBackFromTheCallLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The other party is a relay client logged in as its own account; it reads the app's
        // signals and sends its own back.
        RelayClient lina = RelayClient.logIn(server, "lina");
        RceActivity main = logIn("zhangwei");
        ChatActivity chat = openChat(Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        // The More button is found by its content description, then the Voice call entry by its
        // text; click takes the first match.
        click(chat.findViewById(R.id.rc_extension), "More", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(chat.findViewById(R.id.rc_extension), "Voice call", View.FIND_VIEWS_WITH_TEXT);
        // Robolectric only records started activities, so the recorded intent is built into a live
        // call screen by hand.
        CallScreenActivity caller = Robolectric.buildActivity(CallScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // Li Na's client gets the invitation through the relay and answers it
        CallSignalMessage invite = nextSignal(lina);
        assertEquals(CallSignalMessage.INVITE, invite.getKind());
        // The accept reuses the invite's call id, so the app matches it to the call it placed.
        signal(lina, new CallSignalMessage(CallSignalMessage.ACCEPT, invite.getCallId(), null, RongCallCommon.CallMediaType.AUDIO,
                Arrays.asList("u1", "u2"), null));
        TextView state = caller.findViewById(R.id.rc_voip_call_state);
        await(() -> "Connected".contentEquals(state.getText()));
        assertEquals("Connected", state.getText().toString());
        caller.findViewById(R.id.rc_voip_call_hang_up).performClick();
        await(caller::isFinishing);
        // The local hang-up has to reach the other party as a HANGUP signal.
        assertEquals(CallSignalMessage.HANGUP, nextSignal(lina).getKind());

        // the me tab leads to the calls screen, whose log shows the call to Li Na
        View row = callLogRow(main, "Li Na");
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
        Application app = RuntimeEnvironment.getApplication();
        RceActivity main = logIn("zhangwei");
        RelayClient lina = RelayClient.logIn(server, "lina");
        // A video call this time, so the log row is expected to read "Video call".
        CallScreenActivity callee = calledBy(lina, RongCallCommon.CallMediaType.VIDEO);
        assertEquals("Incoming call…", ((TextView) callee.findViewById(R.id.rc_voip_call_state)).getText().toString());
        assertEquals(View.VISIBLE, callee.findViewById(R.id.rc_voip_call_accept).getVisibility());

        // The cancel carries the call id "c1" that calledBy used for the invite; with reason
        // CANCEL, the row's title takes the reminder colour that marks a missed call.
        signal(lina, new CallSignalMessage(CallSignalMessage.HANGUP, "c1", null, RongCallCommon.CallMediaType.VIDEO,
                Arrays.asList("u1"), RongCallCommon.CallDisconnectedReason.CANCEL));
        await(callee::isFinishing);
        View row = callLogRow(main, "Li Na");
        assertEquals("Video call", ((TextView) row.findViewById(R.id.rce_call_type)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.rce_call_log_remind_text),
                ((TextView) row.findViewById(R.id.rce_title)).getCurrentTextColor());
    }

    @Test
    public void anIncomingCallAnsweredAndHungUpHereIsLoggedAsIncoming() throws Exception {
        RceActivity main = logIn("zhangwei");
        CallScreenActivity callee = calledBy(RelayClient.logIn(server, "lina"), RongCallCommon.CallMediaType.AUDIO);
        // The call is answered here, then hung up here once it shows Connected.
        callee.findViewById(R.id.rc_voip_call_accept).performClick();
        TextView state = callee.findViewById(R.id.rc_voip_call_state);
        await(() -> "Connected".contentEquals(state.getText()));
        callee.findViewById(R.id.rc_voip_call_hang_up).performClick();
        await(callee::isFinishing);

        View row = callLogRow(main, "Li Na");
        ImageView status = row.findViewById(R.id.rce_call_status);
        // The status icon is compared by the drawable resource it was created from.
        assertEquals(R.drawable.rce_ic_call_log_mt, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    /**
     * findViewsWithText collects the matching descendants; get(0) throws if nothing matched.
     */
    private static void click(View parent, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, text, flags);
        found.get(0).performClick();
    }

    /** The me tab's Call row opens the calls screen: the only row of its log, once it shows the other user's name. */
    private static View callLogRow(RceActivity main, String name) throws InterruptedException {
        main.findViewById(R.id.tv_tab_me).performClick();
        // The me tab's content is loaded after the tap, so the call row may not exist yet.
        await(() -> main.findViewById(R.id.liv_me_call) != null);
        main.findViewById(R.id.liv_me_call).performClick();
        // The calls screen is built from the intent the row's tap recorded on the main activity's
        // shadow.
        CallActivity calls = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = calls.findViewById(R.id.callLog_recyclerview);
        await(() -> list.getAdapter().getItemCount() > 0);
        // Each test places a single call, so its log must hold exactly one entry.
        assertEquals(1, list.getAdapter().getItemCount());
        // The holder is created and bound by hand with view type 0, so the test doesn't depend on
        // the list's layout pass.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        TextView title = row.itemView.findViewById(R.id.rce_title);
        // The row's title is filled with the name asynchronously, so the test waits for it before
        // returning the row.
        await(() -> name.contentEquals(title.getText()));
        assertEquals(name, title.getText().toString());
        return row.itemView;
    }

    /** Li Na's client invites Zhang Wei, whose phone opens the incoming call's screen. */
    private static CallScreenActivity calledBy(RelayClient lina, RongCallCommon.CallMediaType media) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Earlier recorded starts are cleared so that the peek below sees only the call screen the
        // invite opens.
        shadowOf(app).clearNextStartedActivities(); // the main screen's request for permissions
        // The invite lists u2 and u1 under the call id "c1", which the missed-call test reuses for
        // its cancel.
        signal(lina, new CallSignalMessage(CallSignalMessage.INVITE, "c1", null, media, Arrays.asList("u2", "u1"), null));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(CallScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The next call signal that reaches Li Na's client. */
    private static CallSignalMessage nextSignal(RelayClient lina) throws Exception {
        // The payload of the next RC:VCSignal message is turned back into bytes and decoded,
        // mirroring how signal encodes it.
        return new CallSignalMessage(lina.next("RC:VCSignal").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A call signal from Li Na's client to Zhang Wei, through the relay. */
    private static void signal(RelayClient lina, CallSignalMessage signal) throws Exception {
        // The encoded signal goes to u1 as a UTF-8 string.
        lina.send(1, "u1", "RC:VCSignal", new String(signal.encode(), StandardCharsets.UTF_8));
    }
}
