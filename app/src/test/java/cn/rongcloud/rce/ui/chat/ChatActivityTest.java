/*
 * Exercises the kit's private chat screen for u1, while messages from another account arrive
 * through a relay client logged in to the same server. Screens are reached through LoggedIn's
 * helpers: the login screen, the chats tab or the kit's startConversation. The tests check that a
 * recall by either side replaces the text with a notice row, that a double tap opens the zoom
 * screen, that the peer's online state fills the subtitle, and that an alias event for someone
 * else leaves the title alone.
 */
package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.ui.RceActivity;
import io.rong.imkit.RongContext;
import io.rong.imlib.model.Conversation;

/** The chat screen that the kit opens for a private conversation: recalls, taps and the peer's online status. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends LoggedIn {

    @Test
    public void showsThatThePeerRecalledAMessage() throws Exception {
        RceActivity main = logIn("zhangwei");
        RelayClient lina = RelayClient.logIn(server, "lina");
        // send returns the message's uid, which the recall command must carry to name the text it
        // withdraws; the first argument 1 addresses a user here, as 3 addresses a group in the
        // other tests.
        String uid = lina.send(1, "u1", "RC:TxtMsg", "{\"content\":\"oops\"}");
        lina.send(1, "u1", "RC:RcCmd", "{\"messageUId\":\"" + uid + "\"}");
        ListView list = openFromTheChatsTab(main, "Li Na").findViewById(R.id.rc_list);
        // The notice must take row 0 and stay the only row, which shows that the recall replaced
        // the text instead of being added beside it.
        await(() -> row(list, R.id.rc_msg, "Li Na recalled a message") == 0);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Li Na recalled a message", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rc_msg)).getText().toString());
    }

    @Test
    public void recallsAnOwnTextFromItsLongPressMenu() throws Exception {
        logInAs("zhangwei");
        ListView list = send(openChat(Conversation.ConversationType.PRIVATE, "u2", "Li Na"), "hello");
        // send has already waited until the text is SENT; the long-press menu of row 0 is then
        // used to pick Recall.
        longPressMenu(list, 0, "Recall");
        await(() -> row(list, R.id.rc_msg, "You recalled a message") == 0);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("You recalled a message", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rc_msg)).getText().toString());
    }

    @Test
    public void aDoubleTapOnASentTextZoomsIt() throws Exception {
        logInAs("zhangwei");
        ChatActivity activity = openChat(Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        ListView list = send(activity, "see you at 3");

        // Two performClick calls back to back on the message text are taken as a double tap, after
        // which the chat starts the zoom screen with the text as its extra.
        android.view.View row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        row.performClick();
        row.performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageZoomActivity.class.getName(), zoom.getComponent().getClassName());
        MessageZoomActivity zoomed = Robolectric.buildActivity(MessageZoomActivity.class, zoom).setup().get();
        assertEquals("see you at 3", ((TextView) zoomed.findViewById(R.id.rce_zoom_text)).getText().toString());
    }

    @Test
    public void showsThatThePeerIsOnlineOnTheMobile() throws Exception {
        logInAs("zhangwei");
        // Logging the peer in through a relay client makes it online; the subtitle stays empty
        // until that status arrives, hence the wait for non-empty text.
        RelayClient.logIn(server, "lina");

        TextView status = openChat(Conversation.ConversationType.PRIVATE, "u2", "Li Na").findViewById(R.id.tv_chat_sub_title);
        await(() -> status.getText().length() > 0);
        assertEquals("手机在线", status.getText().toString());
    }

    @Test
    public void keepsThePeersNameWhenAnotherContactGetsAnAlias() throws Exception {
        logInAs("zhangwei");
        ChatActivity activity = openChat(Conversation.ConversationType.PRIVATE, "u2", "Li Na");

        // The alias event names u3, not the peer u2, so the title must keep the peer's name;
        // idling the main looper delivers the event before the check.
        RongContext.getInstance().getEventBus().post(new Event.AliasChangedEvent("u3", "Fang", -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Li Na", ((TextView) activity.findViewById(R.id.tv_chat_title)).getText().toString());
    }
}
