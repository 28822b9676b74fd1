package cn.rongcloud.rce.ui.pin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.ui.me.LoggedIn;
import cn.rongcloud.rce.ui.me.MeFragment;
import standin.server.StubServer;

/** Li Na's (u2) PIN list, opened from the me tab: received and sent, then the box that the option menu picks. */
@RunWith(RobolectricTestRunner.class)
public class PinBoxTest {
    private StubServer server;
    private PinMessageListActivity box;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("lina");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theInboxShowsAColleaguesNoticeAndConfirmsIt() throws Exception {
        Colleague.sends(server, "u3", "Fire drill at three", "u2");
        Colleague.sends(server, "u2", "Lunch at noon", "u4");
        View row = firstRowOf(R.id.pin_received);
        assertEquals("Fire drill at three", text(row, R.id.tv_pin_msg_content));
        assertEquals(box.getString(R.string.rce_pin_receive_confirm), text(row, R.id.tv_pin_confirm));

        row.findViewById(R.id.ll_pin_unconfirmed).performClick();
        PinDetailTest.await(() -> row.findViewById(R.id.ll_pin_unconfirmed).getVisibility() == View.GONE);
        assertEquals(0, Colleague.call(server, "u2", "GET", "/pins/unconfirmedcount", null)
                .getAsJsonObject("result").get("count").getAsInt());
    }

    @Test
    public void theOutboxCountsWhoHasNotConfirmedAndOpensTheDetailAndANewPin() throws Exception {
        String uid = Colleague.sends(server, "u2", "Fire drill at three", "u3", "u4");
        Colleague.call(server, "u3", "POST", "/pins/" + uid + "/confirm", "{}");
        Colleague.sends(server, "u3", "Lunch at noon", "u2");
        View row = firstRowOf(R.id.pin_sent);
        assertEquals(box.getString(R.string.rce_pin_unconfirmed_person, 1), text(row, R.id.tv_pin_confirm));

        row.findViewById(R.id.ll_pin_unconfirmed).performClick();
        Intent detail = shadowOf(box).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(uid, ((PinMessageInfo) detail.getSerializableExtra("messageInfo")).getUid());

        box.findViewById(R.id.imgbtn_nav_option).performClick();
        assertEquals(PinCreateActivity.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the list from the me tab, sees both notices, picks the box in the option menu and gives its only row. */
    private View firstRowOf(int menuItem) throws Exception {
        FragmentActivity main = Robolectric.setupActivity(FragmentActivity.class);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MeFragment()).commitNow();
        main.findViewById(R.id.liv_me_pin).performClick();
        box = Robolectric.buildActivity(PinMessageListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = box.findViewById(R.id.rce_pin_message_list);
        PinDetailTest.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        box.findViewById(R.id.ll_nav_title).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(menuItem).performClick();
        PinDetailTest.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
