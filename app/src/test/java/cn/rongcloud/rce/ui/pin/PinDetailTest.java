/*
 * These tests exercise a PIN notice's detail screen for the logged-in u2 (logIn runs before each
 * test). Notices are either sent to u2 by u3 through Colleague, or sent by u2 itself through
 * PinTask via sent. The detail screen is always reached through the PIN list with open, and open
 * and fromServer are also used by PinCreateTest. sent and fromServer turn PinTask's callbacks into
 * return values by waiting on a one-element array filled on the UI thread. open, confirmations and
 * delete chain screens by building each next activity from the intent its predecessor started.
 * Server state is checked as another user through Colleague.call.
 */
package cn.rongcloud.rce.ui.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.StartTheProgram;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.ui.me.LoggedIn;
import io.rong.imkit.RongExtension;

/** A PIN notice's detail screen, opened from the PIN list, and what opens from it, for Li Na (u2) with Wang Fang (u3) and Liu Yang (u4) as colleagues. */
@RunWith(RobolectricTestRunner.class)
public class PinDetailTest extends LoggedIn {
    @Before
    public void logIn() throws Exception {
        logInAs("lina");
    }

    @Test
    public void theReceiverOpensANoticeFromTheListConfirmsAndComments() throws Exception {
        // u3 sends to u2 through the server and returns the notice's uid. Fetching it back with
        // fromServer gives open a full PinMessageInfo.
        String uid = Colleague.sends(server, "u3", "Fire drill at three", "u2");
        PinDetailActivity detail = open(fromServer(uid));
        View confirm = detail.findViewById(R.id.confirm_bar);
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // Confirming hides the confirm bar. The server then reports the first receiver as
        // confirmed when u3, the sender, asks.
        confirm.performClick();
        await(() -> confirm.getVisibility() == View.GONE);
        assertTrue(Colleague.call(server, "u3", "GET", "/pins/" + uid + "/receivers", null)
                .getAsJsonArray("result").get(0).getAsJsonObject().get("is_confirmed").getAsBoolean());
        // The comment input appears after confirming. Its send toggle posts the typed text as one
        // comment row in ll_comment.
        RongExtension input = detail.findViewById(R.id.rce_pin_extension);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.getInputEditText().setText("Bring your badge");
        input.findViewById(R.id.rc_send_toggle).performClick();

        LinearLayout comments = detail.findViewById(R.id.ll_comment);
        await(() -> comments.getChildCount() == 1);
        assertEquals("Bring your badge", ((TextView) comments.getChildAt(0).findViewById(R.id.tv_pin_reply_content)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSenderSeesWhoConfirmed() throws Exception {
        // NATIVE graphics mode draws real pixels, which promptShows needs to compare pictures.
        PinMessageInfo pin = sent(false, "u3", "u4");
        // Two unconfirmed receivers and none confirmed, so the confirmed page (1) shows its empty
        // prompt.
        assertTrue(promptShows(confirmations(pin, 2, 0), 1));
        // u3 confirms as itself on the server. Reopening then waits for one person per page, and
        // neither page shows a prompt.
        Colleague.call(server, "u3", "POST", "/pins/" + pin.getUid() + "/confirm", "{}");
        PinConfirmDetailActivity confirms = confirmations(pin, 1, 1);
        assertFalse(promptShows(confirms, 0));
        assertEquals("Liu Yang", name(list(confirms, 0)));
        assertFalse(promptShows(confirms, 1));
        assertEquals("Wang Fang", name(list(confirms, 1)));
    }

    @Test
    public void theSenderSeesTheReceivers() throws Exception {
        PinDetailActivity detail = open(sent(false, "u3", "u4"));
        // The receipts tile gets its click listener only after the detail loads, so the click
        // waits for that.
        await(() -> detail.findViewById(R.id.ll_pin_receipts_tile).hasOnClickListeners());
        detail.findViewById(R.id.ll_pin_receipts_tile).performClick();
        PinReceiverListActivity receivers = Robolectric.buildActivity(PinReceiverListActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();

        ListView rows = receivers.findViewById(R.id.rce_lv_pin_general_list);
        // Rows follow the receiver order given to sent: u3 first, then u4.
        await(() -> rows.getAdapter().getCount() == 2);
        assertEquals("Wang Fang", ((ListItemModel) rows.getAdapter().getItem(0)).getTitle());
        assertEquals("Liu Yang", ((ListItemModel) rows.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void theSenderDeletesANoticeAndTheReceiverLosesIt() throws Exception {
        PinMessageInfo pin = sent(false, "u3");
        delete(open(pin));
        // Asking for the deleted notice as u3 gives code 11403 in place of the notice.
        assertEquals(11403, Colleague.call(server, "u3", "GET", "/pins/" + pin.getUid(), null).get("code").getAsInt());
    }

    @Test
    public void deletingADelayedNoticeCancelsItsSending() throws Exception {
        // to Zhao Lei (u6), to whom the other tests send nothing
        PinMessageInfo pin = sent(true, "u6");
        // Deleted well before it is due, since sent sets the due time four seconds ahead.
        delete(open(pin));
        // past the time it was due, the receiver still has nothing
        await(() -> System.currentTimeMillis() >= pin.getDelaySendTime() + 1500);
        // Deleting did not show the cancel-failed toast.
        assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.rce_pin_cancel_failed), ShadowToast.getTextOfLatestToast());
        // total_count in u6's inbox stays 0.
        assertEquals(0, Colleague.call(server, "u6", "GET", "/pins/inbox", null).getAsJsonObject("result").get("total_count").getAsInt());
    }

    /** A notice that Li Na sends through the PIN task, as the create screen does; a delayed one is due in four seconds. */
    private PinMessageInfo sent(boolean delayed, String... receivers) throws Exception {
        PinMessageInfo draft = new PinMessageInfo();
        draft.setContent("Fire drill at three");
        draft.setReceiptIdList(Arrays.asList(receivers));
        draft.setDelayed(delayed);
        // A delayed notice is due 4000 ms from now. For a notice that is not delayed, the time is
        // 0.
        draft.setDelaySendTime(delayed ? System.currentTimeMillis() + 4000 : 0);
        // A one-element array lets the callback hand its result out. Only onSuccessOnUiThread
        // fills it, so a failed create leaves it null.
        final PinMessageInfo[] sent = {null};
        PinTask.getInstance().createPin(draft, new SimpleResultCallback<PinMessageInfo>() {
            @Override
            public void onSuccessOnUiThread(PinMessageInfo pinMessageInfo) {
                sent[0] = pinMessageInfo;
            }
        });
        await(() -> sent[0] != null);
        return sent[0];
    }

    /**
     * Fetches a notice by uid from the server, waiting on a one-element array the same way sent
     * does.
     */
    static PinMessageInfo fromServer(String uid) throws Exception {
        final PinMessageInfo[] found = {null};
        PinTask.getInstance().getPinByUidFromServer(uid, new SimpleResultCallback<PinMessageInfo>() {
            @Override
            public void onSuccessOnUiThread(PinMessageInfo pinMessageInfo) {
                found[0] = pinMessageInfo;
            }
        });
        await(() -> found[0] != null);
        return found[0];
    }

    /** The notice's detail as its row in the PIN list (received and sent) opens it. */
    static PinDetailActivity open(PinMessageInfo pin) throws Exception {
        // Reaches PinMessageListActivity from the main screen's tab via the liv_me_pin row.
        PinMessageListActivity box = tap(mainScreenTab(R.id.tv_tab_me), R.id.liv_me_pin, PinMessageListActivity.class);
        ListView list = box.findViewById(R.id.rce_pin_message_list);
        PinMessageListAdapter rows = (PinMessageListAdapter) list.getAdapter();
        // findPosition returns a negative index until the list has loaded this uid, so the row is
        // looked up only after the wait.
        await(() -> rows.findPosition(pin.getUid()) >= 0);
        int row = rows.findPosition(pin.getUid());
        // Clicks the row with its freshly built view, passing the row index as both position and
        // id.
        list.performItemClick(rows.getView(row, null, list), row, row);
        return Robolectric.buildActivity(PinDetailActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
    }

    /** The option menu's delete item. */
    private static void delete(PinDetailActivity detail) throws Exception {
        detail.findViewById(R.id.imgbtn_custom_nav_option).performClick();
        // The popup is the latest one shown in the application, and the item with id
        // menuItemCreateGroup is the one tapped.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menuItemCreateGroup).performClick();
        await(detail::isFinishing);
        assertTrue(detail.isFinishing());
    }

    /** A sent notice's confirmations, as its detail opens them, once their pages (unconfirmed, confirmed) have so many people. */
    private static PinConfirmDetailActivity confirmations(PinMessageInfo pin, int unconfirmed, int confirmed) throws Exception {
        PinConfirmDetailActivity screen = tap(open(pin), R.id.tv_pin_view_confirm_detail, PinConfirmDetailActivity.class);
        // Page 0's adapter can still be null before the data arrives, so it is checked before
        // counting. The wait ends only when both pages hold the expected counts.
        await(() -> list(screen, 0).getAdapter() != null && list(screen, 0).getAdapter().getCount() == unconfirmed
                && list(screen, 1).getAdapter().getCount() == confirmed);
        return screen;
    }

    private static ListView list(PinConfirmDetailActivity screen, int page) {
        // The ViewPager's children are taken in index order, with 0 as unconfirmed and 1 as
        // confirmed.
        return ((ViewPager) screen.findViewById(R.id.view_pager_pin_confirm)).getChildAt(page).findViewById(R.id.list_confirm);
    }

    /** The page's picture, saved as the start saves its first screen's; whether the page's prompt shows: the picture changes without it. */
    private static boolean promptShows(PinConfirmDetailActivity screen, int page) throws Exception {
        // Tapping the page's title switches the pager to that page before the picture is taken.
        screen.findViewById(page == 0 ? R.id.tv_title_unconfirmed : R.id.tv_title_confirmed).performClick();
        Bitmap picture = StartTheProgram.picture(screen);
        // The file name carries the page and its row count, for example pin-confirmations-1-0.png
        // for an empty confirmed page.
        StartTheProgram.save(picture, "pin-confirmations-" + page + "-" + list(screen, page).getCount() + ".png");
        // The empty prompt is a sibling of the list under the list's parent.
        View prompt = ((View) list(screen, page).getParent()).findViewById(R.id.pin_tv_no_data);
        prompt.setVisibility(View.INVISIBLE);
        // The screen is drawn again with the prompt hidden. A different picture means the prompt
        // was showing. The visibility is restored afterwards so later checks see the screen
        // unchanged.
        boolean shows = !picture.sameAs(StartTheProgram.picture(screen));
        prompt.setVisibility(View.VISIBLE);
        return shows;
    }

    /** The name in the list's first row as the screen shows it. */
    private static String name(ListView list) {
        // Reads from the list's first child view, which is the first row as drawn.
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_confirm_name)).getText().toString();
    }
}
