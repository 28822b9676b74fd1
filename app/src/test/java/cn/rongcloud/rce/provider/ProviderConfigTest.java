package cn.rongcloud.rce.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
import cn.rongcloud.rce.ui.chat.ChatActivity;
import cn.rongcloud.rce.ui.chat.MessageZoomActivity;
import cn.rongcloud.rce.ui.preview.ConversationPicturesPagerActivity;
import cn.rongcloud.rce.ui.chat.LoggedIn;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import standin.server.StubServer;

/** What ProviderConfig registers: the project's own group messages drawn in the group chat, and the message click handling. */
@RunWith(RobolectricTestRunner.class)
public class ProviderConfigTest {
    private static final String FROM_OWNER = "\"operatorUser\":{\"id\":\"u3\",\"name\":\"Wang Fang\"},\"targetGroup\":{\"id\":\"g1\",\"name\":\"Mobile Team\"}";
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("lina");
    }

    @After
    public void stop() {
        LoggedIn.out(server);
    }

    @Test
    public void drawsTheGroupNoticeAndTheMuteNotification() throws Exception {
        LoggedIn.peerSends(server, "u3", 3, "g1", "RCE:GrpNoticeNtfy", "{" + FROM_OWNER + ",\"content\":\"Release on Friday\"}");
        LoggedIn.peerSends(server, "u3", 3, "g1", "RCE:GrpNtfy", "{" + FROM_OWNER + ",\"action\":21,\"targetUsers\":[]}");
        for (int i = 0; i < 100 && RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP, "g1", -1, 5).size() < 2; i++) {
            LoggedIn.idle();
        }
        Application app = RuntimeEnvironment.getApplication();
        RongIM.getInstance().startConversation(app, Conversation.ConversationType.GROUP, "g1", "Mobile Team");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.rc_list);
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            LoggedIn.idle();
        }

        TextView notice = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rce_notice_text);
        assertEquals("群公告\n@所有人 Release on Friday", notice.getText().toString());
        TextView notification = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.rc_msg);
        assertEquals("群主开启了全员禁言", notification.getText().toString());
    }

    @Test
    public void aDoubleTapOnATextZoomsIt() throws Exception {
        Message message = Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("see you at 3"));
        android.app.Activity chat = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.view.View view = new android.view.View(chat);
        RongIM.ConversationClickListener listener = RongContext.getInstance().getConversationClickListener();
        listener.onMessageClick(chat, view, message);
        listener.onMessageClick(chat, view, message);

        Intent zoom = shadowOf(chat).getNextStartedActivity();
        MessageZoomActivity activity = Robolectric.buildActivity(MessageZoomActivity.class, zoom).setup().get();
        assertEquals("see you at 3", ((TextView) activity.findViewById(R.id.rce_zoom_text)).getText().toString());
    }

    @Test
    public void aTapOnAPictureOpensTheConversationsPictures() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(file));
        android.net.Uri uri = android.net.Uri.fromFile(file);
        Message picture = RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, "u2", "u2",
                new Message.ReceivedStatus(0), io.rong.message.ImageMessage.obtain(uri, uri), null);
        android.app.Activity chat = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RongContext.getInstance().getConversationClickListener().onMessageClick(chat, new android.view.View(chat), picture);

        Intent pager = shadowOf(chat).getNextStartedActivity();
        ConversationPicturesPagerActivity activity = Robolectric.buildActivity(ConversationPicturesPagerActivity.class, pager).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.rce_pictures_pager)).getAdapter().getCount());
    }
}
