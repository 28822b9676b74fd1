package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.utils.Const;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.message.TextMessage;
import standin.server.StubServer;

import java.util.HashMap;

/** Read receipts: a group message's detail splits the other members into those who read it and those who did not. */
@RunWith(RobolectricTestRunner.class)
public class ReadReceiptDetailActivityTest {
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
    public void countsReadAndUnreadMembers() throws Exception {
        Message message = Message.obtain("g1", Conversation.ConversationType.GROUP, TextMessage.obtain("meeting at 3"));
        ReadReceiptInfo receipt = new ReadReceiptInfo();
        HashMap<String, Long> responded = new HashMap<>();
        responded.put("u3", System.currentTimeMillis());
        receipt.setRespondUserIdList(responded);
        message.setReadReceiptInfo(receipt);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadReceiptDetailActivity.class).putExtra(Const.MESSAGE, message);
        ReadReceiptDetailActivity activity = Robolectric.buildActivity(ReadReceiptDetailActivity.class, intent).setup().get();
        TextView unread = (TextView) activity.findViewById(R.id.tv_title_unread);
        for (int i = 0; i < 250 && !"1人未读".equals(unread.getText().toString()); i++) {
            LoggedIn.idle();
        }

        assertEquals("1人未读", unread.getText().toString());
        assertEquals("1人已读", ((TextView) activity.findViewById(R.id.tv_title_read)).getText().toString());
    }
}
