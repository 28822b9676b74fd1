package cn.rongcloud.rce.ui.call.conference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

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

/** From the call log, a picked colleague lands on the call opening screen beside the caller. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallSelectContactTest extends LoggedIn {

    @Test
    public void aPickedColleagueJoinsTheCallToOpen() throws Exception {
        logInAs("wangfang");
        CallActivity calls = tap(mainScreenTab(R.id.tv_tab_me), R.id.liv_me_call, CallActivity.class);
        ConferenceCallSelectContactActivity select = tap(calls, R.id.tiiv_call_create, ConferenceCallSelectContactActivity.class);
        select.onSelectFinished(new ArrayList<>(Collections.singletonList("u2")), new ArrayList<String>(), new ArrayList<String>());
        await(select::isFinishing);

        Intent open = shadowOf(select).getNextStartedActivity();
        assertEquals(CallOpeningActivity.class.getName(), open.getComponent().getClassName());
        CallOpeningActivity opening = Robolectric.buildActivity(CallOpeningActivity.class, open).setup().get();
        GridView participants = opening.findViewById(R.id.gv_conference_opening);
        // The add and remove buttons, then the caller, then the picked colleague.
        assertEquals(4, participants.getAdapter().getCount());
        assertEquals("u2", ((ParticipantInfo) participants.getAdapter().getItem(3)).getUserId());
    }
}
