/*
 * Exercises message forwarding end to end with a logged-in test client. A text is sent in a
 * private chat, and the forward item of its long-press menu starts the forward screen. A recent
 * chat or group is picked, and the confirmation dialog's send button is clicked. The target's chat
 * history is then read back through RongIMClient. Recent chats are made beforehand by sending a
 * hello to each target, so the forward list has rows to offer. One test reads the server relay's
 * queue instead of local history to see what each recipient was delivered.
 */
package cn.rongcloud.rce.ui.forward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.chat.ChatActivity;
import cn.rongcloud.rce.ui.chat.LoggedIn;
import cn.rongcloud.rce.ui.group.SelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Forwarding one message: the recent chats are offered, and the one picked and confirmed receives the message. */
@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest extends LoggedIn {

    /** The user sends a text in a private chat and forwards it through the message's long-press menu. */
    private static ForwardActivity forward(String targetId, String name, String text) throws InterruptedException {
        ChatActivity chat = openChat(Conversation.ConversationType.PRIVATE, targetId, name);
        ListView list = send(chat, text);
        longPressMenu(list, 0, RuntimeEnvironment.getApplication().getString(R.string.rce_forward_message));
        // The forward screen is built from the very intent the chat started, so it gets the extras
        // the menu item put there.
        return Robolectric.buildActivity(ForwardActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    /** The row of the recent chat with that name, once the list shows it. */
    private static RecyclerView.ViewHolder row(ForwardActivity activity, String name) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rv_select_forward_contact);
        // A one-element array lets the lambda store a result. It keeps the last holder inspected,
        // which is the matching row at the moment the condition returns true.
        RecyclerView.ViewHolder[] found = {null};
        await(() -> {
            // The adapter null check keeps the condition false while the list is still unset. A
            // position whose row is not laid out gives a null holder and is skipped.
            for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
                found[0] = list.findViewHolderForAdapterPosition(p);
                TextView title = found[0] == null ? null : (TextView) found[0].itemView.findViewById(R.id.rce_title);
                if (title != null && name.equals(title.getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The newest text in the chat (a group's notifications aside), or null. */
    private static String lastText(Conversation.ConversationType type, String targetId) {
        // Takes up to 10 messages and returns the first TextMessage among them, so other content
        // such as group notifications is passed over. If none of the 10 is a text, the result is
        // null.
        for (Message message : RongIMClient.getInstance().getHistoryMessages(type, targetId, -1, 10)) {
            if (message.getContent() instanceof TextMessage) {
                return ((TextMessage) message.getContent()).getContent();
            }
        }
        return null;
    }

    @Test
    public void forwardsAMessageToARecentChat() throws Exception {
        logInAs("zhangwei");
        // Sending to u3 first makes that chat a recent conversation, so it shows up as a row on
        // the forward screen.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "u3", TextMessage.obtain("hello"), null, null, null);
        ForwardActivity activity = forward("u2", "Li Na", "minutes attached");

        // In the default single-pick mode one row click leads straight to the confirmation dialog,
        // whose send button is clicked next.
        row(activity, "Wang Fang").itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        // The same condition is awaited and then asserted, so a timeout still ends in a readable
        // assertion failure.
        await(() -> "minutes attached".equals(lastText(Conversation.ConversationType.PRIVATE, "u3")));
        assertEquals("minutes attached", lastText(Conversation.ConversationType.PRIVATE, "u3"));
    }

    @Test
    public void forwardsAMessageToAFavouriteGroup() throws Exception {
        logInAs("lina");
        // The group picker is opened directly with the message as an extra. Position 0 is clicked
        // and g1's history is checked, so the test relies on g1 being listed first for this user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardSelectGroupActivity.class)
                .putExtra(ForwardExtras.MESSAGE, Message.obtain("u3", Conversation.ConversationType.PRIVATE, TextMessage.obtain("agenda")));
        ForwardSelectGroupActivity activity = Robolectric.buildActivity(ForwardSelectGroupActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_select_forward_group_view);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        // Waits for any text in g1. The assertion below then names the exact content expected.
        await(() -> lastText(Conversation.ConversationType.GROUP, "g1") != null);
        assertEquals("agenda", lastText(Conversation.ConversationType.GROUP, "g1"));
    }

    @Test
    public void forwardsAMessageToANewGroupOfThePickedContacts() throws Exception {
        logInAs("zhangwei");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardSelectContactActivity.class)
                .putExtra(ForwardExtras.MESSAGE, Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("kickoff")));
        ForwardSelectContactActivity activity = Robolectric.buildActivity(ForwardSelectContactActivity.class, intent).setup().get();
        // The selection map is static and shared between screens. It is cleared, then filled with
        // the two user ids directly instead of by clicking rows.
        SelectContactActivity.getSelectedContacts().clear();
        for (String userId : new String[]{"u3", "u4"}) {
            SelectedContactInfo picked = new SelectedContactInfo();
            picked.setUserId(userId);
            SelectContactActivity.getSelectedContacts().put(userId, picked);
        }

        activity.findViewById(R.id.confirmButton).performClick();
        // Unlike in the other tests, the dialog is awaited rather than read straight after the
        // click.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        RongIMClient im = RongIMClient.getInstance();
        // The first group in the conversation list is taken as the newly created group. The wait
        // covers both its appearance and the arrival of its first text.
        await(() -> !im.getConversationList(Conversation.ConversationType.GROUP).isEmpty() && lastText(Conversation.ConversationType.GROUP,
                im.getConversationList(Conversation.ConversationType.GROUP).get(0).getTargetId()) != null);
        String group = im.getConversationList(Conversation.ConversationType.GROUP).get(0).getTargetId();
        assertEquals("kickoff", lastText(Conversation.ConversationType.GROUP, group));
    }

    @Test
    public void forwardsAMessageToSeveralChatsPickedTogether() throws Exception {
        logInAs("zhangwei");
        RongIMClient im = RongIMClient.getInstance();
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u3", TextMessage.obtain("hello"), null, null, null);
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u4", TextMessage.obtain("hello"), null, null, null);
        ForwardActivity activity = forward("u2", "Li Na", "minutes attached");
        // Called once before the mode switch so the list is known to be populated when
        // multi-select is turned on.
        row(activity, "Wang Fang");

        // Switches the screen to multiple selection, where row clicks toggle a pick and
        // tv_selected_confirm sends to all the picks.
        activity.findViewById(R.id.tv_select_forward_contact_multi).performClick();
        row(activity, "Wang Fang").itemView.performClick();
        row(activity, "Liu Yang").itemView.performClick();
        activity.findViewById(R.id.tv_selected_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        // the second target's copy is sent 300 ms after the first
        await(() -> "minutes attached".equals(lastText(Conversation.ConversationType.PRIVATE, "u4")));
        // Only u4 was awaited, since u3's copy goes out first and is expected to be there by then.
        assertEquals("minutes attached", lastText(Conversation.ConversationType.PRIVATE, "u3"));
        assertEquals("minutes attached", lastText(Conversation.ConversationType.PRIVATE, "u4"));
    }

    /** The texts that the stand-in server's relay queued for that user, as "conversationType/targetId text", added to those given. */
    private static List<String> received(String userId, List<String> texts) {
        // Any decode or parse failure is rethrown as an AssertionError, so the test fails with the
        // cause attached.
        try {
            // Each queued entry's content is Base64 of a JSON body whose content field holds the
            // text. A text to group g1 becomes "3/g1 minutes attached", and a private one from u2
            // becomes "1/u2 minutes attached". The entries taken are appended to the given list,
            // so repeated polls accumulate into it.
            for (JsonObject m : server.state().take(userId, 0)) {
                String json = new String(Base64.getDecoder().decode(m.get("content").getAsString()), StandardCharsets.UTF_8);
                texts.add(m.get("conversationType").getAsInt() + "/" + m.get("targetId").getAsString() + " "
                        + new JSONObject(json).optString("content"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return texts;
    }

    @Test
    public void forwardsAMessageToAGroupAndAContactPickedTogether() throws Exception {
        logInAs("lina");
        RongIMClient im = RongIMClient.getInstance();
        // Hellos to g1 and u1 put the group and the private chat in the recent list so both can be
        // picked together.
        im.sendMessage(Conversation.ConversationType.GROUP, "g1", TextMessage.obtain("hello"), null, null, null);
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u1", TextMessage.obtain("hello"), null, null, null);
        // The message is forwarded from the private chat with u3.
        ForwardActivity activity = forward("u3", "Wang Fang", "minutes attached");
        row(activity, "Zhang Wei");

        activity.findViewById(R.id.tv_select_forward_contact_multi).performClick();
        row(activity, "Mobile Team").itemView.performClick();
        row(activity, "Zhang Wei").itemView.performClick();
        activity.findViewById(R.id.tv_selected_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        // u1 gets it in the private chat with u2 (Li Na), u4 as a member of group g1
        List<String> toZhangWei = new ArrayList<>();
        List<String> toGroupMember = new ArrayList<>();
        // Uses & rather than && so both queues are drained on every poll, even when the first
        // check fails. Because the lists collect across polls, contains still finds an entry that
        // was taken in an earlier round.
        await(() -> received("u1", toZhangWei).contains("1/u2 minutes attached")
                & received("u4", toGroupMember).contains("3/g1 minutes attached"));
        // Passing the list as the message shows every text received when the check fails.
        assertTrue(toZhangWei.toString(), toZhangWei.contains("1/u2 minutes attached"));
        assertTrue(toGroupMember.toString(), toGroupMember.contains("3/g1 minutes attached"));
    }

    @Test
    public void aSecondPickerStillForwardsWhenTheFirstIsDestroyedAfterIt() throws Exception {
        logInAs("zhangwei");
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "u3", TextMessage.obtain("hello"), null, null, null);
        ChatActivity chat = openChat(Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        longPressMenu(send(chat, "minutes attached"), 0, RuntimeEnvironment.getApplication().getString(R.string.rce_forward_message));
        Intent intent = shadowOf(chat).getNextStartedActivity();
        // Two forward screens are built from the same intent. The first is destroyed while the
        // second stays, and the second must still be able to forward to u3.
        ActivityController<ForwardActivity> first = Robolectric.buildActivity(ForwardActivity.class, intent).setup();
        ActivityController<ForwardActivity> second = Robolectric.buildActivity(ForwardActivity.class, intent).setup();

        first.pause().stop().destroy();
        // Pausing and resuming brings the surviving screen back to the foreground after the first
        // one is gone.
        second.pause().resume();
        row(second.get(), "Wang Fang").itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send).performClick();
        await(() -> "minutes attached".equals(lastText(Conversation.ConversationType.PRIVATE, "u3")));
        assertEquals("minutes attached", lastText(Conversation.ConversationType.PRIVATE, "u3"));
    }
}
