package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.utils.Const;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;
import standin.server.StubServer;

/** Private-chat settings: the chat is topped on the server and in the IM store, and its history is cleared. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatDetailActivityTest {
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
    public void topsTheChatAndClearsItsHistory() throws Exception {
        RongIMClient im = RongIMClient.getInstance();
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u2", TextMessage.obtain("hello"), null, null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatDetailActivity.class)
                .putExtra(Const.CONVERSATION_TYPE, Conversation.ConversationType.PRIVATE.getValue())
                .putExtra(Const.TARGET_ID, "u2");
        PrivateChatDetailActivity activity = Robolectric.buildActivity(PrivateChatDetailActivity.class, intent).setup().get();
        LoggedIn.idle();

        activity.findViewById(R.id.setChatTop).findViewById(R.id.switch_button).performClick();
        for (int i = 0; i < 250 && !im.getConversationList(Conversation.ConversationType.PRIVATE).get(0).isTop(); i++) {
            LoggedIn.idle();
        }
        assertTrue(im.getConversationList(Conversation.ConversationType.PRIVATE).get(0).isTop());

        activity.findViewById(R.id.clearChatMessage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        LoggedIn.idle();
        assertEquals(0, im.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u2", -1, 10).size());
    }
}
