package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.rongcloud.rce.R;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import standin.server.StubServer;

/** The chats tab lists the logged-in user's conversations with their unread counts; a long press tops one. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("zhangwei");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listsAReceivedChatWithItsUnreadCountAndTopsItByLongPress() throws Exception {
        LoggedIn.peerSendsText(server, "u2", "u1", "hi");
        final int[] unread = {0};
        RceChatsFragment chats = new RceChatsFragment();
        chats.init(new ChatsFragment.IUnreadMessageListener() {
            public void onCountChanged(int count) {
                unread[0] = count;
            }
        });
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chats).commitNow();
        ListView list = null;
        for (int i = 0; i < 400 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0 || unread[0] == 0); i++) {
            LoggedIn.idle();
            list = (ListView) activity.findViewById(R.id.rc_list);
        }

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, unread[0]);
        TextView count = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rc_unread_message);
        assertEquals("1", count.getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RongIMClient im = RongIMClient.getInstance();
        for (int i = 0; i < 250 && !im.getConversationList(Conversation.ConversationType.PRIVATE).get(0).isTop(); i++) {
            LoggedIn.idle();
        }
        assertTrue(im.getConversationList(Conversation.ConversationType.PRIVATE).get(0).isTop());
    }
}
