/*
 * Checks the PIN list screen against the test server, with colleagues' requests sent through
 * Colleague before the list opens. firstRowOf opens the list, waits for both notices, switches to
 * the received or sent box and returns its single row. Each test logs in as a different user, so
 * each list holds only the notices its own test created. The offline test stops the server and, in
 * finally, starts a new one on the same ports for the tests after it.
 */
package cn.rongcloud.rce.ui.pin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.ui.me.LoggedIn;
import standin.server.StubServer;

/** A user's PIN list, opened from the me tab: received and sent, then the box that the option menu picks. */
@RunWith(RobolectricTestRunner.class)
public class PinBoxTest extends LoggedIn {
    /**
     * Set by firstRowOf and read by the assertions and clicks that follow it.
     */
    private PinMessageListActivity box;

    @Test
    public void theInboxShowsAColleaguesNoticeAndConfirmsIt() throws Exception {
        logInAs("lina");
        // One notice to the logged-in user u2 and one from u2, so the full list has two rows and
        // each box one.
        Colleague.sends(server, "u3", "Fire drill at three", "u2");
        Colleague.sends(server, "u2", "Lunch at noon", "u4");
        View row = firstRowOf(R.id.pin_received);
        assertEquals("Fire drill at three", text(row, R.id.tv_pin_msg_content));
        // An unconfirmed received notice shows the confirm label.
        assertEquals(box.getString(R.string.rce_pin_receive_confirm), text(row, R.id.tv_pin_confirm));

        // Tapping the unconfirmed area confirms the notice, so the area hides and u2's unconfirmed
        // count on the server becomes 0.
        row.findViewById(R.id.ll_pin_unconfirmed).performClick();
        await(() -> row.findViewById(R.id.ll_pin_unconfirmed).getVisibility() == View.GONE);
        assertEquals(0, Colleague.call(server, "u2", "GET", "/pins/unconfirmedcount", null)
                .getAsJsonObject("result").get("count").getAsInt());
    }

    @Test
    public void theOutboxCountsWhoHasNotConfirmedAndOpensTheDetailAndANewPin() throws Exception {
        // Chen Jing (u5), whose list the other test leaves empty
        logInAs("chenjing");
        String uid = Colleague.sends(server, "u5", "Fire drill at three", "u3", "u4");
        // u3 confirms and u4 does not, so the sent row reports one unconfirmed person.
        Colleague.call(server, "u3", "POST", "/pins/" + uid + "/confirm", "{}");
        Colleague.sends(server, "u3", "Lunch at noon", "u5");
        View row = firstRowOf(R.id.pin_sent);
        assertEquals(box.getString(R.string.rce_pin_unconfirmed_person, 1), text(row, R.id.tv_pin_confirm));

        // On a sent notice the same area opens the detail screen, with the notice as a
        // serializable extra.
        row.findViewById(R.id.ll_pin_unconfirmed).performClick();
        Intent detail = shadowOf(box).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(uid, ((PinMessageInfo) detail.getSerializableExtra("messageInfo")).getUid());

        // The nav option button opens the create-PIN screen.
        box.findViewById(R.id.imgbtn_nav_option).performClick();
        assertEquals(PinCreateActivity.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheServerTheInboxShowsTheReceivedNoticesItKept() throws Exception {
        // Zhang Wei (u1), whose list the other tests leave empty
        logInAs("zhangwei");
        Colleague.sends(server, "u3", "Fire drill at three", "u1");
        Colleague.sends(server, "u1", "Lunch at noon", "u4");
        firstRowOf(R.id.pin_received);
        ListView list = box.findViewById(R.id.rce_pin_message_list);
        // Both ports are saved before stopping, so the server can come back on the same addresses.
        int port = server.port(), httpsPort = server.httpsPort();
        server.stop();
        try {
            box.findViewById(R.id.ll_nav_title).performClick();
            // Picking the inbox again makes the screen reload it, and that reload now fails.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pin_received).performClick();
            // The success flag turns false once the failed reload has ended.
            await(() -> !PinTask.getInstance().isInboxPinUpdateSuccess());
            // The one-element array lets the lambda count polls, and more than 10 polls end the
            // wait. This gives the list time to change, after which it must still hold the one
            // received notice kept from before.
            int[] waits = {0};
            await(() -> list.getAdapter().getCount() != 1 || ++waits[0] > 10);
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            // The field gets the new instance, since the stopped one is not restarted.
            server = StubServer.start(port, httpsPort);
        }
    }

    /** Opens the list from the me tab, sees both notices, picks the box in the option menu and gives its only row. */
    private View firstRowOf(int menuItem) throws Exception {
        box = tap(mainScreenTab(R.id.tv_tab_me), R.id.liv_me_pin, PinMessageListActivity.class);
        ListView list = box.findViewById(R.id.rce_pin_message_list);
        // The list loads asynchronously, and two rows means both notices have arrived.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        box.findViewById(R.id.ll_nav_title).performClick();
        // The box menu is a popup window, and the latest popup's content holds the box items.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(menuItem).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        // getView with no recycled view builds the row from the adapter, so it can be checked
        // without layout or scrolling.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
