package cn.rongcloud.rce.ui.forward;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.chat.LoggedIn;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import standin.server.StubServer;

import java.util.List;

/** Forwarding one message: the recent chats are offered, and the one picked and confirmed receives the message. */
@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("zhangwei");
    }

    @After
    public void stop() {
        LoggedIn.out(server);
    }

    @Test
    public void forwardsAMessageToARecentChat() throws Exception {
        RongIMClient im = RongIMClient.getInstance();
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u3", TextMessage.obtain("hello"), null, null, null);
        Message original = Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("minutes attached"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardActivity.class)
                .putExtra(ForwardExtras.SINGLE_TRANSMIT, true).putExtra(ForwardExtras.MESSAGE, original);
        ForwardActivity activity = Robolectric.buildActivity(ForwardActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_select_forward_contact);
        RecyclerView.ViewHolder row = null;
        for (int i = 0; i < 250 && row == null; i++) {
            LoggedIn.idle();
            for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
                TextView title = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.rce_title);
                if (title != null && "Wang Fang".equals(title.getText().toString())) {
                    row = holder;
                }
            }
        }

        row.itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        LoggedIn.idle();
        List<Message> sent = im.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u3", -1, 10);
        assertEquals("minutes attached", ((TextMessage) sent.get(0).getContent()).getContent());
    }
}
