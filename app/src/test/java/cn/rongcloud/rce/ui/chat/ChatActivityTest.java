package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.rongcloud.rce.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import standin.server.StubServer;

/** The chat screen that the kit opens for a private conversation: recalls, taps and the peer's online status. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private StubServer server;
    private Application app;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("zhangwei");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        LoggedIn.out(server);
    }

    @Test
    public void showsThatThePeerRecalledAMessage() throws Exception {
        String uid = LoggedIn.peerSendsText(server, "u2", "u1", "oops");
        LoggedIn.peerSends(server, "u2", 1, "u1", "RC:RcCmd", "{\"messageUId\":\"" + uid + "\"}");
        RongIM.getInstance().startConversation(app, Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.rc_list);
        TextView shown = null;
        for (int i = 0; i < 100 && (shown == null || !shown.getText().toString().endsWith("recalled a message")); i++) {
            LoggedIn.idle();
            shown = list.getAdapter().getCount() == 0 ? null
                    : (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rc_msg);
        }

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Li Na recalled a message", shown.getText().toString());
    }

    @Test
    public void recallsAnOwnTextFromItsLongPressMenu() throws Exception {
        RongIM.getInstance().startConversation(app, Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((RongExtension) activity.findViewById(R.id.rc_extension)).getInputEditText().setText("hello");
        activity.findViewById(R.id.rc_send_toggle).performClick();
        ListView list = (ListView) activity.findViewById(R.id.rc_list);
        for (int i = 0; i < 100 && (list.getAdapter().getCount() == 0
                || ((UIMessage) list.getAdapter().getItem(0)).getSentStatus() != Message.SentStatus.SENT); i++) {
            LoggedIn.idle();
        }

        list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Recall".equals(items.getItemAtPosition(i))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        TextView shown = null;
        for (int i = 0; i < 100 && (shown == null || !"You recalled a message".equals(shown.getText().toString())); i++) {
            LoggedIn.idle();
            shown = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rc_msg);
        }

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("You recalled a message", shown.getText().toString());
    }

    @Test
    public void aDoubleTapOnASentTextReachesTheAppsListener() throws Exception {
        RongIM.getInstance().startConversation(app, Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((RongExtension) activity.findViewById(R.id.rc_extension)).getInputEditText().setText("see you");
        activity.findViewById(R.id.rc_send_toggle).performClick();
        ListView list = (ListView) activity.findViewById(R.id.rc_list);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            LoggedIn.idle();
        }

        android.view.View row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        row.performClick();
        row.performClick();
        assertEquals(MessageZoomActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsThatThePeerIsOnlineOnTheMobile() throws Exception {
        java.net.HttpURLConnection login = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/user/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.getOutputStream().write("{\"username\":\"lina\",\"password\":\"pass1234\",\"status\":\"online\"}".getBytes("UTF-8"));
        assertEquals(200, login.getResponseCode());

        RongIM.getInstance().startConversation(app, Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.tv_chat_sub_title);
        for (int i = 0; i < 100 && status.getText().length() == 0; i++) {
            LoggedIn.idle();
        }
        assertEquals("手机在线", status.getText().toString());
    }
}
