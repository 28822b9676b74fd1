package cn.rongcloud.rce.ui.pin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.PinMessageBoxInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.ui.me.LoggedIn;
import standin.server.StubServer;

/**
 * Li Na's (u2) inbox and outbox: a page of the box from the PIN task in the list's rows
 * (PinMessageListAdapter); no screen of the checkout hosts that list, so the test joins the two.
 */
@RunWith(RobolectricTestRunner.class)
public class PinBoxTest {
    private StubServer server;
    private Activity host;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("lina");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theInboxShowsAColleaguesNoticeAndConfirmsIt() throws Exception {
        Colleague.sends(server, "u3", "Fire drill at three", "u2");
        View row = firstRow(PinTask.PinBoxType.INBOX);
        assertEquals("Fire drill at three", text(row, R.id.tv_pin_msg_content));
        assertEquals(host.getString(R.string.rce_pin_receive_confirm), text(row, R.id.tv_pin_confirm));

        row.findViewById(R.id.ll_pin_unconfirmed).performClick();
        PinDetailTest.await(() -> row.findViewById(R.id.ll_pin_unconfirmed).getVisibility() == View.GONE);
        assertEquals(0, Colleague.call(server, "u2", "GET", "/pins/unconfirmedcount", null)
                .getAsJsonObject("result").get("count").getAsInt());
    }

    @Test
    public void theOutboxCountsWhoHasNotConfirmedAndOpensTheDetail() throws Exception {
        String uid = Colleague.sends(server, "u2", "Fire drill at three", "u3", "u4");
        Colleague.call(server, "u3", "POST", "/pins/" + uid + "/confirm", "{}");
        View row = firstRow(PinTask.PinBoxType.OUTBOX);
        assertEquals(host.getString(R.string.rce_pin_unconfirmed_person, 1), text(row, R.id.tv_pin_confirm));

        row.findViewById(R.id.ll_pin_unconfirmed).performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(uid, ((PinMessageInfo) detail.getSerializableExtra("messageInfo")).getUid());
    }

    /** The box's first page, as its list shows it: the first row. */
    private View firstRow(PinTask.PinBoxType box) throws Exception {
        final List<?>[] page = {null};
        PinTask.getInstance().getPinMessageList(box.getValue(), PinConstant.PIN_COUNT_ONE_PAGE, new SimpleResultCallback<PinMessageBoxInfo>() {
            @Override
            public void onSuccessOnUiThread(PinMessageBoxInfo info) {
                // the page's list (the box info has no reader in the checkout: its host screen is missing)
                try {
                    Field list = PinMessageBoxInfo.class.getDeclaredField("pinMessageInfos");
                    list.setAccessible(true);
                    page[0] = (List<?>) list.get(info);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
        PinDetailTest.await(() -> page[0] != null);
        assertEquals(1, page[0].size());
        @SuppressWarnings("unchecked")
        PinMessageListAdapter adapter = new PinMessageListAdapter(host, (List<PinMessageInfo>) page[0]);
        return adapter.getView(0, null, null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
