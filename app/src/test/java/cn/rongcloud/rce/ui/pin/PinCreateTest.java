package cn.rongcloud.rce.ui.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.me.LoggedIn;
import standin.server.StubServer;

/** A PIN notice: the sender picks a receiver, sees them in the receiver list, and sends. */
@RunWith(RobolectricTestRunner.class)
public class PinCreateTest {
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aNoticeGoesToThePickedReceiver() throws Exception {
        server = LoggedIn.as("wangfang");
        PinCreateActivity create = Robolectric.buildActivity(PinCreateActivity.class).setup().get();
        ShadowActivity shadowCreate = shadowOf(create);
        ((EditText) create.findViewById(R.id.rce_et_pin_create)).setText("Fire drill at three");

        create.findViewById(R.id.rce_rl_pin_receipt).performClick();
        Intent pick = shadowCreate.getNextStartedActivity();
        PinAddMemberSelectActivity select = Robolectric.buildActivity(PinAddMemberSelectActivity.class, pick).setup().get();
        select.onSelectFinished(new ArrayList<>(Collections.singletonList("u2")), new ArrayList<String>(), new ArrayList<String>());
        for (int i = 0; i < 200 && !select.isFinishing(); i++) {
            LoggedIn.idle();
        }
        shadowCreate.receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        create.findViewById(R.id.rce_rl_pin_receipt).performClick();
        Intent list = shadowCreate.getNextStartedActivity();
        assertEquals(PinReceiverListActivity.class.getName(), list.getComponent().getClassName());
        PinReceiverListActivity receivers = Robolectric.buildActivity(PinReceiverListActivity.class, list).setup().get();
        ListView rows = receivers.findViewById(R.id.rce_lv_pin_general_list);
        for (int i = 0; i < 200 && rows.getAdapter().getCount() == 0; i++) {
            LoggedIn.idle();
        }
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Li Na", ((ListItemModel) rows.getAdapter().getItem(0)).getTitle());

        create.findViewById(R.id.tv_custom_nav_option).performClick();
        for (int i = 0; i < 200 && !create.isFinishing(); i++) {
            LoggedIn.idle();
        }
        assertTrue(create.isFinishing());
        assertEquals(create.getString(R.string.rce_pin_send_success), ShadowToast.getTextOfLatestToast());
    }
}
