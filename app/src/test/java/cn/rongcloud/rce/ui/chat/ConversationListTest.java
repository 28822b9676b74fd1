/*
 * Checks the chats tab for u1 after one message arrives from u2 through a relay client. The tab
 * must show a single row for that chat, with an unread count of 1 on the row and on the tab. The
 * first item of the row's long-press dialog must then mark the conversation as top in the IM
 * client's stored list.
 */
package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/** The chats tab lists the logged-in user's conversations with their unread counts; a long press tops one. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends LoggedIn {

    @Test
    public void listsAReceivedChatWithItsUnreadCountAndTopsItByLongPress() throws Exception {
        RceActivity main = logIn("zhangwei");
        RelayClient.logIn(server, "lina").send(1, "u1", "RC:TxtMsg", "{\"content\":\"hi\"}");
        ListView list = main.findViewById(R.id.rc_list);
        TextView unread = main.findViewById(R.id.tv_tab_chats_unread);
        // The row and the tab badge update separately and asynchronously, so the wait covers both;
        // contentEquals compares the CharSequence without converting it to a String.
        await(() -> row(list, R.id.rc_conversation_title, "Li Na") == 0 && "1".contentEquals(unread.getText()));

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1", unread.getText().toString());
        TextView count = list.getAdapter().getView(0, null, list).findViewById(R.id.rc_unread_message);
        assertEquals("1", count.getText().toString());

        // The long-click listener is called directly with the row view, which opens the dialog
        // whose item 0 is clicked as the top option.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RongIMClient im = RongIMClient.getInstance();
        // The top flag is stored asynchronously, so the test polls the client's private list,
        // whose first entry is the only conversation.
        await(() -> im.getConversationList(Conversation.ConversationType.PRIVATE).get(0).isTop());
        assertTrue(im.getConversationList(Conversation.ConversationType.PRIVATE).get(0).isTop());
    }
}
