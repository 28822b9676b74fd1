/*
 * Goes from the me tab to the call log and its create button to reach the activity that picks
 * conference contacts. The test then feeds that activity a result directly, through
 * onSelectFinished or onActivityResult. It checks the intent that starts CallOpeningActivity: a
 * picked colleague appears after the controls and the caller, and a phone number that belongs to a
 * colleague is passed on as that colleague.
 */
package cn.rongcloud.rce.ui.call.conference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.call.CallActivity;
import cn.rongcloud.rce.ui.call.CallOpeningActivity;
import cn.rongcloud.rce.ui.me.LoggedIn;
import cn.rongcloud.rce.ui.utils.Const;

/** From the call log, a picked colleague lands on the call opening screen beside the caller. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallSelectContactTest extends LoggedIn {

    @Test
    public void aPickedColleagueJoinsTheCallToOpen() throws Exception {
        logInAs("wangfang");
        // The inherited tap helper clicks the view and returns the activity that the click
        // started.
        CallActivity calls = tap(mainScreenTab(R.id.tv_tab_me), R.id.liv_me_call, CallActivity.class);
        ConferenceCallSelectContactActivity select = tap(calls, R.id.tiiv_call_create, ConferenceCallSelectContactActivity.class);
        // One colleague id goes in the first list; the other two lists stay empty.
        select.onSelectFinished(new ArrayList<>(Collections.singletonList("u2")), new ArrayList<String>(), new ArrayList<String>());
        // After the opening screen has been started, the picker is expected to finish.
        await(select::isFinishing);

        Intent open = shadowOf(select).getNextStartedActivity();
        assertEquals(CallOpeningActivity.class.getName(), open.getComponent().getClassName());
        CallOpeningActivity opening = Robolectric.buildActivity(CallOpeningActivity.class, open).setup().get();
        GridView participants = opening.findViewById(R.id.gv_conference_opening);
        // The add and remove buttons, then the caller, then the picked colleague.
        assertEquals(4, participants.getAdapter().getCount());
        // Index 3, the last item, must be the picked colleague.
        assertEquals("u2", ((ParticipantInfo) participants.getAdapter().getItem(3)).getUserId());
    }

    @Test
    public void aColleaguesNumberPickedFromThePhoneContactsJoinsAsTheColleague() throws Exception {
        logInAs("wangfang");
        CallActivity calls = tap(mainScreenTab(R.id.tv_tab_me), R.id.liv_me_call, CallActivity.class);
        ConferenceCallSelectContactActivity select = tap(calls, R.id.tiiv_call_create, ConferenceCallSelectContactActivity.class);
        // The phone contact is handed back under Const.INVITED_NUMBERS, as a contact picker's
        // result would be.
        Intent picked = new Intent().putParcelableArrayListExtra(Const.INVITED_NUMBERS,
                new ArrayList<>(Collections.singletonList(new PhoneContact("13800000002"))));
        // onActivityResult is called directly with RESULT_OK, standing in for the return from the
        // phone-contact picker.
        select.onActivityResult(45, Activity.RESULT_OK, picked);
        await(select::isFinishing);

        Intent open = shadowOf(select).getNextStartedActivity();
        ArrayList<StaffInfo> colleagues = open.getParcelableArrayListExtra("selectedContacts");
        // The number is matched to the colleague u2, so it is passed as a selected contact.
        assertEquals("u2", colleagues.get(0).getUserId());
        // No phone contacts are expected, since the matched number was passed as a colleague
        // instead.
        assertEquals(0, open.getParcelableArrayListExtra("selectedPhoneContacts").size());
    }
}
