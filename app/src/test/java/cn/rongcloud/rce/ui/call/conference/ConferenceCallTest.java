/*
 * Drives conference and group calls through the app's own screens under Robolectric, against the
 * server the tests log in to. Each test logs a seed account in first and then reaches its screens
 * the way the app does: every activity is built from the intent that the previous screen started,
 * so each step depends on the one before having started its next activity. Other users act by
 * sending requests straight to the server, and the test checks the answer's code. Call states,
 * invitations and member lists arrive asynchronously, so the tests poll with await before they
 * assert on the member grid, the opening screen's buttons or the call client.
 */
package cn.rongcloud.rce.ui.call.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.ui.call.CallActivity;
import cn.rongcloud.rce.ui.call.CallOpeningActivity;
import cn.rongcloud.rce.ui.forward.ForwardActivity;
import cn.rongcloud.rce.ui.forward.ForwardExtras;
import cn.rongcloud.rce.ui.search.SearchBarView;
import cn.rongcloud.rce.ui.utils.Const;
import io.rong.callkit.CallScreenActivity;
import io.rong.calllib.CallUserProfile;
import io.rong.calllib.RongCallClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** A conference call on the stand-in server: the host's side from the call log's picker, the invitee's from the server's message; the call opening screen and the group member picker. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest extends WithStandInServer {
    /**
     * Shorthand for the state the waits look for; status gives null for a user without a tile, so
     * a comparison with this constant stays false until that user shows up in the grid.
     */
    private static final ConferenceCallParticipantStatus CONNECTED = ConferenceCallParticipantStatus.CONNECTED;

    /**
     * The logged-in host (u3) starts a conference with u2 from the opening screen, minimises it
     * and comes back through the float box, adds u4 through the grid, and ends the call for
     * everyone.
     */
    @Test
    public void theHostCallsColleaguesInAndEndsTheCall() throws Exception {
        logInAs("wangfang");
        // Granted on the application's shadow before any screen is built, so later permission
        // checks for the contacts pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Goes through the calls tab's create button and the picker with u2 chosen; the conference
        // button then records a start of ConferenceCallActivity, and the activity is built from
        // that intent.
        CallOpeningActivity opening = opening("u2");
        opening.findViewById(R.id.iv_conference_call).performClick();
        // setup() runs create, start and resume, so the screen begins joining the call at once;
        // the controller is kept so the activity can be paused, stopped and destroyed later.
        ActivityController<ConferenceCallActivity> controller = Robolectric.buildActivity(ConferenceCallActivity.class, shadowOf(opening).getNextStartedActivity()).setup();
        GridView first = controller.get().findViewById(R.id.gv_call_conference_members);
        // The grid fills from the call client's callbacks, so the test polls until u2's tile
        // reports CONNECTED before it asserts.
        await(() -> status(first, "u2") == CONNECTED);
        assertEquals(CONNECTED, status(first, "u2"));

        // minimised to the float box, whose tap brings the call back
        ShadowSettings.setCanDrawOverlays(true);
        // Minimising is followed by tearing the activity down through its controller, so the call
        // has to outlive its screen; after that the float box's tap is the only way back to the
        // call.
        controller.get().onMinimizeClick(null);
        controller.pause().stop().destroy();
        // Clears the queue of started activities, so the intent read below is the one the float
        // box's resume starts and not an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A static call with no view instance; the intent that it starts is used to build a fresh
        // ConferenceCallActivity.
        ConferenceCallFloatBoxView.onClickToResume();
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        GridView members = call.findViewById(R.id.gv_call_conference_members);
        // The new screen shows u2 as connected again, so the members' states are kept beyond the
        // screen that was destroyed.
        assertEquals(CONNECTED, status(members, "u2"));

        // one more colleague through the grid's add tile
        members.performItemClick(null, 0, 0);
        // The add tile starts the picker for a result; the picker is built from that intent, u4 is
        // picked, and the picker's result intent is delivered back to the call screen's
        // onActivityResult.
        Intent add = shadowOf(call).getNextStartedActivityForResult().intent;
        shadowOf(call).receiveResult(add, Activity.RESULT_OK, shadowOf(pick(add, "u4")).getResultIntent());
        // The invitation to u4 is answered asynchronously, so the test waits for u4's tile to
        // become CONNECTED.
        await(() -> status(members, "u4") == CONNECTED);
        assertEquals(CONNECTED, status(members, "u4"));

        // Finishing asks for confirmation; clicking the latest dialog's positive button confirms
        // it, after which the client must report no active conference and the screen must be
        // finishing.
        call.findViewById(R.id.iv_finish_conference).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        await(() -> !ConferenceCallClient.getInstance().isConferenceCallActive());
        assertTrue(call.isFinishing());
        assertFalse(ConferenceCallClient.getInstance().isConferenceCallActive());
    }

    /**
     * Logged in as u2, the invitee learns of a conference that u3 starts directly on the server,
     * then joins it from the screen that the incoming invitation starts.
     */
    @Test
    public void anInviteeSeesTheCallAndLeavesIt() throws Exception {
        logInAs("lina");
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so that the polled peekNextStartedActivity below can only be the call screen
        // that the invitation starts.
        shadowOf(app).clearNextStartedActivities();
        // u3 starts call c1 on the server with u2 as the only participant; the test requires the
        // answer code 10000 for the start.
        assertEquals(10000, asUser("u3", "/call/conference/start", "{\"call_id\":\"c1\",\"participant_ids\":[\"u2\"]}"));
        // The invitation arrives asynchronously, so the test waits for the app to start an
        // activity instead of building the call screen at once.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        GridView members = call.findViewById(R.id.gv_call_conference_members);
        TextView host = call.findViewById(R.id.tv_call_conference_name);
        // The invitee's tile and the host's display name in the title load on their own, so a
        // single wait covers both conditions before either is asserted.
        await(() -> status(members, "u2") == CONNECTED && host.getText().toString().contains("Wang Fang"));
        assertEquals(CONNECTED, status(members, "u2"));
        assertTrue(host.getText().toString().contains("Wang Fang"));

        // with only the host left, the server ends the call
        call.findViewById(R.id.iv_finish_conference).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        await(() -> !ConferenceCallClient.getInstance().isConferenceCallActive());
        assertFalse(ConferenceCallClient.getInstance().isConferenceCallActive());
        // The status query for c1, sent as u3, must now answer 11503 rather than the start's
        // 10000; the inactive client alone would not show that the server ended the call.
        assertEquals(11503, asUser("u3", "/call/conference/status", "{\"call_id\":\"c1\"}"));
    }

    /**
     * A conference whose only invitee, u6, is already in another call must fail: the initiating
     * screen finishes itself, shows the busy-member toast and leaves no conference active.
     */
    @Test
    public void aColleagueInAnotherCallIsNotCalled() throws Exception {
        logInAs("wangfang");
        // u1 starts c2 with u6 on the server first, so u6 is already busy when the app invites it.
        assertEquals(10000, asUser("u1", "/call/conference/start", "{\"call_id\":\"c2\",\"participant_ids\":[\"u6\"]}"));
        // Builds the initiator's intent by hand: ADD_MEMBERS carries the invitees and
        // CONFERENCE_ACTION carries the value of the initiator action.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ConferenceCallActivity.class)
                .putStringArrayListExtra(Const.ADD_MEMBERS, new ArrayList<>(Arrays.asList("u6")))
                .putExtra(Const.CONFERENCE_ACTION, ConferenceAction.ACTION_CONFERENCE_INITIATOR.getValue());
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, start).setup().get();
        // The busy answer arrives asynchronously, so the test waits for the screen to finish
        // before it reads the latest toast.
        await(call::isFinishing);
        assertTrue(call.isFinishing());
        assertEquals(call.getString(R.string.rce_conference_error_member_busy), ShadowToast.getTextOfLatestToast());
        assertFalse(ConferenceCallClient.getInstance().isConferenceCallActive());
    }

    /**
     * Checks which buttons the opening screen offers with nobody picked, with one colleague and
     * with three people, then checks that a group voice call invites each person once, with the
     * caller first.
     */
    @Test
    public void theCallOpeningOffersTheButtonsForWhoIsPickedAndInvitesEachOnce() throws Exception {
        logInAs("wangfang");
        // Sending a text to u2 gives the logged-in user a private chat, which the forward screen
        // at the end must list.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "u2", TextMessage.obtain("hello"), null, null, null);
        // With nobody picked, no call button counts: buttons keeps only rows that are visible and
        // whose first child is enabled.
        assertEquals(Arrays.asList(), buttons(opening()));
        CallOpeningActivity opening = opening("u2");
        // One picked colleague gives the one-to-one voice and video buttons only.
        assertEquals(Arrays.asList("Voice call", "Video call"), buttons(opening));

        // one more colleague through the grid's add tile
        ((GridView) opening.findViewById(R.id.gv_conference_opening)).performItemClick(null, 0, 0);
        // The add tile starts the picker for a result; the picker is built from that intent, u4 is
        // picked, and the resulting intent is fed back to the opening screen.
        Intent add = shadowOf(opening).getNextStartedActivityForResult().intent;
        shadowOf(opening).receiveResult(add, Activity.RESULT_OK, shadowOf(pick(add, "u4")).getResultIntent());
        // With u2 and u4 picked beside the host, the group voice, group video and conference
        // buttons replace the one-to-one buttons.
        assertEquals(Arrays.asList("Group voice call", "Group video call", "Conference call"), buttons(opening));

        // The group voice button starts the kit's call screen, which is built here from the intent
        // that the opening screen started.
        opening.findViewById(R.id.iv_conference_voip_audio).performClick();
        CallScreenActivity call = Robolectric.buildActivity(CallScreenActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        List<String> invited = new ArrayList<>();
        // Collects the session's participant ids in order; the expected list puts the caller u3
        // first, then u2 and u4 once each in the order they were picked, so a duplicate or a
        // missing member fails the check.
        for (CallUserProfile profile : RongCallClient.getInstance().getCallSession().getParticipantProfileList()) {
            invited.add(profile.getUserId());
        }
        assertEquals(Arrays.asList("u3", "u2", "u4"), invited);
        // Hanging up ends the session before the forward screen is built.
        call.findViewById(R.id.rc_voip_call_hang_up).performClick();

        // the call belongs to no chat: the forward screen still lists the chats
        Intent forward = new Intent(RuntimeEnvironment.getApplication(), ForwardActivity.class)
                .putExtra(ForwardExtras.MESSAGE, Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("hello")));
        // A forward of a text for u2 must still list the private chat created at the start of the
        // test, although the call just made belongs to no chat.
        ForwardActivity chats = Robolectric.buildActivity(ForwardActivity.class, forward).setup().get();
        assertNotNull(row(chats.findViewById(R.id.rv_select_forward_contact), "Li Na"));
    }

    /** The conference call's member picker of the group, opened for Wang Fang. */
    private ConferenceCallSelectMemberActivity memberPicker(String groupId) throws Exception {
        // Logs in again on every call, so each picker test starts from a fresh login; FROM_WHERE
        // marks the conference call as the caller and GROUP_ID names the group whose members are
        // listed.
        logInAs("wangfang");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ConferenceCallSelectMemberActivity.class)
                .putExtra(Const.FROM_WHERE, Const.FROM_CONFERENCE_CALL).putExtra(Const.GROUP_ID, groupId);
        return Robolectric.buildActivity(ConferenceCallSelectMemberActivity.class, start).setup().get();
    }

    /**
     * Group g1 lists three members; tapping u4's row and confirming must return exactly u4 in
     * ADD_MEMBERS.
     */
    @Test
    public void theGroupMemberPickerGivesThePickBack() throws Exception {
        ConferenceCallSelectMemberActivity select = memberPicker("g1");
        ListView members = select.findViewById(R.id.rce_list_view_select_member);
        // The members load asynchronously; waiting for exactly three keeps the loop below from
        // running over a partial list.
        await(() -> members.getCount() == 3);
        for (int i = 0; i < members.getCount(); i++) {
            if ("u4".equals(((GroupMemberInfo) members.getItemAtPosition(i)).getMemberId())) {
                // Passes the row view that the adapter built, as a real tap would, so the screen's
                // item click handling sees the same view and position.
                members.performItemClick(members.getAdapter().getView(i, null, members), i, 0);
            }
        }
        select.findViewById(R.id.rce_btn_ok).performClick();
        assertEquals(Arrays.asList("u4"), shadowOf(select).getResultIntent().getStringArrayListExtra(Const.ADD_MEMBERS));
    }

    /**
     * Group g9 has no members loaded: the list must stay empty while the search for "Li" runs and
     * again after the search is left.
     */
    @Test
    public void theGroupMemberPickerSearchesAGroupWithNoMembersLoaded() throws Exception {
        ConferenceCallSelectMemberActivity select = memberPicker("g9");
        ListView members = select.findViewById(R.id.rce_list_view_select_member);
        // The navigation option button opens the search bar that the text is typed into.
        select.findViewById(R.id.imgbtn_custom_nav_option).performClick();
        ((SearchBarView) select.findViewById(R.id.search_bar)).getEditText().setText("Li");
        // Idling the main looper for a second lets any delayed search run before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, members.getCount());
        select.findViewById(R.id.iv_back).performClick();
        assertEquals(0, members.getCount());
    }

    /** The call opening screen as the calls screen's create button and its picker lead to it. */
    private static CallOpeningActivity opening(String... userIds) throws InterruptedException {
        // Builds a new calls screen on each call; its create button starts the contact picker,
        // pick chooses the given ids and waits for the picker to finish, and the opening screen is
        // built from the activity that the picker started, even when no ids are given.
        CallActivity calls = Robolectric.buildActivity(CallActivity.class).setup().get();
        calls.findViewById(R.id.tiiv_call_create).performClick();
        ConferenceCallSelectContactActivity pick = pick(shadowOf(calls).getNextStartedActivity(), userIds);
        return Robolectric.buildActivity(CallOpeningActivity.class, shadowOf(pick).getNextStartedActivity()).setup().get();
    }

    /** The words of the call buttons that the opening screen offers: shown and enabled. */
    private static List<String> buttons(CallOpeningActivity opening) {
        // Checks the button rows in the fixed order of the id array; a row counts only when it is
        // visible and its first child is enabled, and then its second child's caption is
        // collected.
        List<String> words = new ArrayList<>();
        for (int id : new int[]{R.id.ll_voip_audio, R.id.ll_voip_video, R.id.ll_conference_voip_audio, R.id.ll_conference_voip_video,
                R.id.ll_conference_call}) {
            ViewGroup button = opening.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && button.getChildAt(0).isEnabled()) {
                words.add(((TextView) button.getChildAt(1)).getText().toString());
            }
        }
        return words;
    }

    /** The conference picker opened by intent, with the given colleagues picked. */
    private static ConferenceCallSelectContactActivity pick(Intent intent, String... userIds) throws InterruptedException {
        // onSelectFinished is called directly with the ids as the picked users and two empty
        // lists; the picker then finishes itself, and callers read either its started activity or
        // its result intent.
        ConferenceCallSelectContactActivity pick = Robolectric.buildActivity(ConferenceCallSelectContactActivity.class, intent).setup().get();
        pick.onSelectFinished(new ArrayList<>(Arrays.asList(userIds)), new ArrayList<String>(), new ArrayList<String>());
        await(pick::isFinishing);
        return pick;
    }

    /**
     * A linear search of the grid's items by user id; it gives null when no item has that id,
     * which the callers' waits treat as not yet connected.
     */
    private static ConferenceCallParticipantStatus status(GridView members, String userId) {
        for (int i = 0; i < members.getCount(); i++) {
            ConferenceCallParticipantStatusInfo member = (ConferenceCallParticipantStatusInfo) members.getItemAtPosition(i);
            if (userId.equals(member.getUserId())) {
                return member.getStatus();
            }
        }
        return null;
    }

    /** What another user's client does meanwhile, straight at the stand-in server: the answer's code. */
    private static int asUser(String userId, String path, String json) {
        // Sends a POST as that user through the inherited four-argument asUser and keeps only the
        // integer code field of the JSON answer.
        return asUser(userId, "POST", path, json).get("code").getAsInt();
    }
}
