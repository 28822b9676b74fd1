/*
 * Checks what ProviderConfig registers, through the chat screens of LoggedIn. Group messages of
 * the RCE types, sent by the group owner over a RelayClient, must appear drawn in Li Na's chat of
 * g1. A tap on an incoming picture must start the conversation's picture pager. Each group test
 * sends two messages whose JSON joins FROM_OWNER with the given fields. It then opens the chat
 * from the chats tab and reads rows by calling the adapter's getView directly.
 */
package cn.rongcloud.rce.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.chat.ChatActivity;
import cn.rongcloud.rce.ui.chat.LoggedIn;
import cn.rongcloud.rce.ui.chat.RelayClient;
import cn.rongcloud.rce.ui.preview.ConversationPicturesPagerActivity;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/** What ProviderConfig registers: the project's own group messages drawn in the group chat, and the message click handling. */
@RunWith(RobolectricTestRunner.class)
public class ProviderConfigTest extends LoggedIn {
    /**
     * This is the JSON fragment shared by each message: operator u3 (Wang Fang) acting on group g1
     * (Mobile Team). The surrounding braces are added when each message is sent.
     */
    private static final String FROM_OWNER = "\"operatorUser\":{\"id\":\"u3\",\"name\":\"Wang Fang\"},\"targetGroup\":{\"id\":\"g1\",\"name\":\"Mobile Team\"}";

    /** Li Na's chat of g1, opened from her chats tab once its owner has sent the two messages (type, then content, each). */
    private ListView groupChatAfter(String type, String content, String secondType, String secondContent) throws Exception {
        RceActivity main = logIn("lina");
        RelayClient owner = RelayClient.logIn(server, "wangfang");
        // The two messages are sent in order, so once both arrive, row 0 holds the first and row 1
        // the second.
        owner.send(3, "g1", type, "{" + FROM_OWNER + "," + content + "}");
        owner.send(3, "g1", secondType, "{" + FROM_OWNER + "," + secondContent + "}");
        ChatActivity activity = openFromTheChatsTab(main, "Mobile Team");
        ListView list = activity.findViewById(R.id.rc_list);
        // The wait is for at least two rows, because the messages arrive over the relay after the
        // chat is opened.
        await(() -> list.getAdapter().getCount() >= 2);
        return list;
    }

    @Test
    public void drawsTheGroupNoticeAndTheMuteNotification() throws Exception {
        ListView list = groupChatAfter("RCE:GrpNoticeNtfy", "\"content\":\"Release on Friday\"",
                "RCE:GrpNtfy", "\"action\":21,\"targetUsers\":[]");
        // getView with a null convertView builds and binds a fresh row for position 0, with no
        // recycled view involved.
        TextView notice = list.getAdapter().getView(0, null, list).findViewById(R.id.rce_notice_text);
        // The notice row shows its fixed header line, then the all-members mention before the
        // content on the second line.
        assertEquals("群公告\n@所有人 Release on Friday", notice.getText().toString());
        TextView notification = list.getAdapter().getView(1, null, list).findViewById(R.id.rc_msg);
        // Action 21 with an empty targetUsers list is drawn as the owner's notification text
        // checked here.
        assertEquals("群主开启了全员禁言", notification.getText().toString());
    }

    @Test
    public void drawsAMuteAndAnInviteNotificationThatNameNoTargetUsers() throws Exception {
        ListView list = groupChatAfter("RCE:GrpNtfy", "\"action\":23", "RCE:GrpMemChanged", "\"action\":1");
        TextView mute = list.getAdapter().getView(0, null, list).findViewById(R.id.rc_msg);
        // With no targetUsers the name part is empty, so the text starts with the space that
        // follows the names.
        assertEquals(" 被禁言", mute.getText().toString());
        TextView invite = list.getAdapter().getView(1, null, list).findViewById(R.id.rc_msg);
        assertEquals(" joined the group", invite.getText().toString());
    }

    @Test
    public void aTapOnAPictureOpensTheConversationsPictures() throws Exception {
        // Only logInAs is used here, with no main screen, because the chat is opened directly with
        // openChat rather than from the chats tab.
        logInAs("lina");
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(file));
        android.net.Uri uri = android.net.Uri.fromFile(file);
        // The picture is stored as an incoming message from u3 without going over the relay. The
        // same file uri is used for both the thumbnail and the local image.
        RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, "u3", "u3",
                new Message.ReceivedStatus(0), io.rong.message.ImageMessage.obtain(uri, uri), null);
        ChatActivity chat = openChat(Conversation.ConversationType.PRIVATE, "u3", "Wang Fang");
        ListView list = chat.findViewById(R.id.rc_list);
        await(() -> list.getAdapter().getCount() > 0);
        ((ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.rc_content)).getChildAt(0).performClick();

        // The click on the first child of rc_content, the drawn picture, is what started this
        // pager intent.
        Intent pager = shadowOf(chat).getNextStartedActivity();
        ConversationPicturesPagerActivity activity = Robolectric.buildActivity(ConversationPicturesPagerActivity.class, pager).setup().get();
        // Only one picture is in the conversation, so the pager's adapter holds exactly one page.
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.rce_pictures_pager)).getAdapter().getCount());
    }
}
