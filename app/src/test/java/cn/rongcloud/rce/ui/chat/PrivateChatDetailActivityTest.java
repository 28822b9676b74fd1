/*
 * Drives the private chat's settings screen the way a user reaches it: a chat with u2 is opened,
 * its option button records an intent, and Robolectric builds the settings screen from that
 * intent. The first test flips the top switch and then clears the history through the confirm
 * dialog, and checks each result in RongIMClient rather than on the screen. The second stores an
 * incoming file message, follows the files entry to the file list, and goes on to the preview.
 * Both tests wait with the inherited await because the SDK and screen callbacks arrive
 * asynchronously.
 */
package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.file.FileListActivity;
import cn.rongcloud.rce.ui.file.RceFilePreviewActivity;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.FileOutputStream;

/** Private-chat settings: the chat is topped on the server and in the IM store, and its history is cleared. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatDetailActivityTest extends LoggedIn {

    /** The settings of Zhang Wei's chat with Li Na, through the chat's option button. */
    private static PrivateChatDetailActivity open() {
        // openChat needs a logged-in user, so every test calls logInAs before open; the option
        // click only records the intent, and getNextStartedActivity then takes it off the queue.
        ChatActivity chat = openChat(Conversation.ConversationType.PRIVATE, "u2", "Li Na");
        chat.findViewById(R.id.imgbtn_chat_option).performClick();
        // setup() runs create, start and resume, so the screen has already read its intent before
        // the test touches any of its views.
        return Robolectric.buildActivity(PrivateChatDetailActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    @Test
    public void topsTheChatAndClearsItsHistory() throws Exception {
        logInAs("zhangwei");
        RongIMClient im = RongIMClient.getInstance();
        // The sent message gives u2's conversation a row in the conversation list, so get(0) below
        // has something to check; without it the list would be empty.
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u2", TextMessage.obtain("hello"), null, null, null);
        PrivateChatDetailActivity activity = open();
        activity.findViewById(R.id.setChatTop).findViewById(R.id.switch_button).performClick();
        // The top state is only checked after await has seen it, because the switch's effect
        // reaches the IM store asynchronously.
        await(() -> im.getConversationList(Conversation.ConversationType.PRIVATE).get(0).isTop());
        assertTrue(im.getConversationList(Conversation.ConversationType.PRIVATE).get(0).isTop());

        activity.findViewById(R.id.clearChatMessage).performClick();
        // Clearing asks for confirmation first; the latest dialog is the one the click just
        // opened, and tv_prompt_positive is its confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        // History is read back from the IM store itself, so the check covers what a reopened chat
        // would show and not only the screen.
        await(() -> im.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u2", -1, 10).isEmpty());
        assertEquals(0, im.getHistoryMessages(Conversation.ConversationType.PRIVATE, "u2", -1, 10).size());
    }

    @Test
    public void listsTheChatsFilesAndPreviewsOne() throws Exception {
        logInAs("zhangwei");
        // The file holds 2048 zero bytes, so it has a real size on disk and FileMessage.obtain has
        // an actual file in the cache directory to point at.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        // Inserting the message as incoming from u2 puts it in the local store without any send,
        // and the local store is what the file list reads.
        RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, "u2", "u2",
                new Message.ReceivedStatus(0), FileMessage.obtain(Uri.fromFile(file)), null);

        open().findViewById(R.id.itv_msg_file).performClick();
        // The start is read from the application's shadow because open() keeps no reference to the
        // settings screen once the click has happened.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, started).setup().get();
        ListView list = files.findViewById(R.id.fileList);
        // The list fills after an asynchronous query, so the count is awaited before the test
        // asserts it is exactly one.
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        // Calling getView with no recycled view builds the row the adapter would show, so its
        // title can be read without laying out the list.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("plan.pdf", ((TextView) row.findViewById(R.id.rce_title)).getText().toString());

        // Tapping the row starts the preview, and the preview's title bar must carry the same file
        // name.
        row.performClick();
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RceFilePreviewActivity previewActivity = Robolectric.buildActivity(RceFilePreviewActivity.class, preview).setup().get();
        assertEquals("plan.pdf", ((TextView) previewActivity.findViewById(R.id.tv_nav_title)).getText().toString());
    }
}
