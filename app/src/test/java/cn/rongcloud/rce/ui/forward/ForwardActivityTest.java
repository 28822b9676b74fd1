package cn.rongcloud.rce.ui.forward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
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
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import standin.server.StubServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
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

    private ForwardActivity open(Message original) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardActivity.class)
                .putExtra(ForwardExtras.SINGLE_TRANSMIT, true).putExtra(ForwardExtras.MESSAGE, original);
        return Robolectric.buildActivity(ForwardActivity.class, intent).setup().get();
    }

    /** The row of the recent chat with that name, once the list shows it. */
    private static RecyclerView.ViewHolder row(ForwardActivity activity, String name) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_select_forward_contact);
        for (int i = 0; i < 250; i++) {
            LoggedIn.idle();
            for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
                TextView title = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.rce_title);
                if (title != null && name.equals(title.getText().toString())) {
                    return holder;
                }
            }
        }
        return null;
    }

    private static String lastText(String userId) {
        List<Message> sent = RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, userId, -1, 10);
        return ((TextMessage) sent.get(0).getContent()).getContent();
    }

    @Test
    public void forwardsAMessageToARecentChat() throws Exception {
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "u3", TextMessage.obtain("hello"), null, null, null);
        ForwardActivity activity = open(Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("minutes attached")));

        row(activity, "Wang Fang").itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        LoggedIn.idle();
        assertEquals("minutes attached", lastText("u3"));
    }

    @Test
    public void forwardsAMessageToAFavouriteGroup() throws Exception {
        LoggedIn.out(server);
        server = LoggedIn.as("lina");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardSelectGroupActivity.class)
                .putExtra(ForwardExtras.MESSAGE, Message.obtain("u3", Conversation.ConversationType.PRIVATE, TextMessage.obtain("agenda")));
        ForwardSelectGroupActivity activity = Robolectric.buildActivity(ForwardSelectGroupActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_select_forward_group_view);
        for (int i = 0; i < 250 && list.findViewHolderForAdapterPosition(0) == null; i++) {
            LoggedIn.idle();
        }

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        LoggedIn.idle();
        List<Message> sent = RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP, "g1", -1, 10);
        assertEquals("agenda", ((TextMessage) sent.get(0).getContent()).getContent());
    }

    @Test
    public void forwardsAMessageToANewGroupOfThePickedContacts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardSelectContactActivity.class)
                .putExtra(ForwardExtras.MESSAGE, Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("kickoff")));
        ForwardSelectContactActivity activity = Robolectric.buildActivity(ForwardSelectContactActivity.class, intent).setup().get();
        SelectContactActivity.getSelectedContacts().clear();
        for (String userId : new String[]{"u3", "u4"}) {
            SelectedContactInfo picked = new SelectedContactInfo();
            picked.setUserId(userId);
            SelectContactActivity.getSelectedContacts().put(userId, picked);
        }

        activity.findViewById(R.id.confirmButton).performClick();
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) {
            LoggedIn.idle();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        List<Conversation> groups = RongIMClient.getInstance().getConversationList(Conversation.ConversationType.GROUP);
        for (int i = 0; i < 250 && (groups.isEmpty() || !(groups.get(0).getLatestMessage() instanceof TextMessage)); i++) {
            LoggedIn.idle();
            groups = RongIMClient.getInstance().getConversationList(Conversation.ConversationType.GROUP);
        }
        List<Message> sent = RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP, groups.get(0).getTargetId(), -1, 10);
        assertEquals("kickoff", ((TextMessage) sent.get(0).getContent()).getContent());
    }

    @Test
    public void forwardsAMessageToSeveralChatsPickedTogether() throws Exception {
        RongIMClient im = RongIMClient.getInstance();
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u3", TextMessage.obtain("hello"), null, null, null);
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u4", TextMessage.obtain("hello"), null, null, null);
        ForwardActivity activity = open(Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("minutes attached")));
        row(activity, "Wang Fang");

        activity.findViewById(R.id.tv_select_forward_contact_multi).performClick();
        row(activity, "Wang Fang").itemView.performClick();
        row(activity, "Liu Yang").itemView.performClick();
        activity.findViewById(R.id.tv_selected_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        // the second target's copy is sent 300 ms after the first
        for (int i = 0; i < 100 && !"minutes attached".equals(lastText("u4")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LoggedIn.idle();
        }
        assertEquals("minutes attached", lastText("u3"));
        assertEquals("minutes attached", lastText("u4"));
    }

    /** The texts that the stand-in server's relay queued for that user, as "conversationType/targetId text". */
    private List<String> received(String userId) throws Exception {
        List<String> texts = new ArrayList<>();
        for (JsonObject m : server.state().take(userId, 0)) {
            String json = new String(Base64.getDecoder().decode(m.get("content").getAsString()), StandardCharsets.UTF_8);
            texts.add(m.get("conversationType").getAsInt() + "/" + m.get("targetId").getAsString() + " "
                    + new JSONObject(json).optString("content"));
        }
        return texts;
    }

    @Test
    public void forwardsAMessageToAGroupAndAContactPickedTogether() throws Exception {
        LoggedIn.out(server);
        server = LoggedIn.as("lina");
        RongIMClient im = RongIMClient.getInstance();
        im.sendMessage(Conversation.ConversationType.GROUP, "g1", TextMessage.obtain("hello"), null, null, null);
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u1", TextMessage.obtain("hello"), null, null, null);
        ForwardActivity activity = open(Message.obtain("u3", Conversation.ConversationType.PRIVATE, TextMessage.obtain("minutes attached")));
        row(activity, "Zhang Wei");

        activity.findViewById(R.id.tv_select_forward_contact_multi).performClick();
        row(activity, "Mobile Team").itemView.performClick();
        row(activity, "Zhang Wei").itemView.performClick();
        activity.findViewById(R.id.tv_selected_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        // u1 gets it in the private chat with u2 (Li Na), u4 as a member of group g1
        List<String> toZhangWei = new ArrayList<>();
        List<String> toGroupMember = new ArrayList<>();
        for (int i = 0; i < 100 && !(toZhangWei.contains("1/u2 minutes attached") && toGroupMember.contains("3/g1 minutes attached")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LoggedIn.idle();
            toZhangWei.addAll(received("u1"));
            toGroupMember.addAll(received("u4"));
        }
        assertTrue(toZhangWei.toString(), toZhangWei.contains("1/u2 minutes attached"));
        assertTrue(toGroupMember.toString(), toGroupMember.contains("3/g1 minutes attached"));
    }
}
