package cn.rongcloud.rce.ui.call.conference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.call.CallActivity;
import cn.rongcloud.rce.ui.call.CallOpeningActivity;
import cn.rongcloud.rce.ui.me.LoggedIn;
import standin.server.StubServer;

/** From the call log, a picked colleague lands on the call opening screen beside the caller. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallSelectContactTest {
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aPickedColleagueJoinsTheCallToOpen() throws Exception {
        server = LoggedIn.as("wangfang");
        CallActivity calls = Robolectric.buildActivity(CallActivity.class).setup().get();
        calls.findViewById(R.id.tiiv_call_create).performClick();
        Intent pick = shadowOf(calls).getNextStartedActivity();
        ConferenceCallSelectContactActivity select = Robolectric.buildActivity(ConferenceCallSelectContactActivity.class, pick).setup().get();
        select.onSelectFinished(new ArrayList<>(Collections.singletonList("u2")), new ArrayList<String>(), new ArrayList<String>());
        for (int i = 0; i < 200 && !select.isFinishing(); i++) {
            LoggedIn.idle();
        }

        Intent open = shadowOf(select).getNextStartedActivity();
        assertEquals(CallOpeningActivity.class.getName(), open.getComponent().getClassName());
        CallOpeningActivity opening = Robolectric.buildActivity(CallOpeningActivity.class, open).setup().get();
        GridView participants = opening.findViewById(R.id.gv_conference_opening);
        // The add and remove buttons, then the caller, then the picked colleague.
        assertEquals(4, participants.getAdapter().getCount());
        assertEquals("u2", ((ParticipantInfo) participants.getAdapter().getItem(3)).getUserId());
    }
}
