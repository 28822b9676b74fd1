/*
 * Logs u4 in through the login screen while colleagues act as relay clients on the server; a relay
 * client's next(type) gives the next message of that type it received, as JSON. Each test first
 * has a colleague send something so that the chat appears in the chats tab, then opens it from
 * there. The tests check what reaches the colleague: a plain text, a mention with its user id
 * list, and a picture and a file whose bytes match the originals. They also check the notification
 * shown when the app is in the background.
 */
package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import io.rong.imkit.RongExtension;

/** Liu Yang chats in the app with colleagues whose IM clients talk to the stand-in server's relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithColleaguesTest extends LoggedIn {

    @Test
    public void aChatOpenedFromTheListIsTitledWithThePersonsName() throws Exception {
        RceActivity main = logIn("liuyang");
        RelayClient lina = RelayClient.logIn(server, "lina");
        // The incoming message is what puts the private chat into the chats tab, where
        // openFromTheChatsTab finds it.
        lina.send(1, "u4", "RC:TxtMsg", "{\"content\":\"hi\"}");
        ChatActivity chat = openFromTheChatsTab(main, "Li Na");
        assertEquals("Li Na", ((TextView) chat.findViewById(R.id.tv_chat_title)).getText().toString());

        type(chat, "hello");
        chat.findViewById(R.id.rc_send_toggle).performClick();
        // The colleague reads the text back from what the server relayed to it, so this checks
        // delivery and not only the local list.
        assertEquals("hello", lina.next("RC:TxtMsg").get("content").getAsString());
    }

    @Test
    public void aMentionReachesTheMentionedMember() throws Exception {
        RceActivity main = logIn("liuyang");
        RelayClient wangFang = RelayClient.logIn(server, "wangfang");
        wangFang.send(3, "g1", "RC:TxtMsg", "{\"content\":\"who takes the release?\"}");
        ChatActivity chat = openFromTheChatsTab(main, "Mobile Team");
        TextView title = chat.findViewById(R.id.tv_chat_title);
        // The member count is appended to the title later, so the wait looks for the closing
        // parenthesis; the title must then read the group name with 3 members.
        await(() -> title.getText().toString().endsWith(")"));
        assertEquals("Mobile Team(3)", title.getText().toString());

        // Typing "@" starts the mention picker for a result; the chosen row is handed back through
        // receiveResult, so the mention sits in the input before the rest of the text is typed.
        type(chat, "@");
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ChatMentionActivity mention = Robolectric.buildActivity(ChatMentionActivity.class, pick.intent).setup().get();
        ListView members = mention.findViewById(R.id.rce_mention_list);
        await(() -> row(members, R.id.rce_title, "Wang Fang") >= 0);
        int row = row(members, R.id.rce_title, "Wang Fang");
        members.performItemClick(members.getAdapter().getView(row, null, members), row, row);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(mention).getResultIntent());
        type(chat, "I will");
        chat.findViewById(R.id.rc_send_toggle).performClick();

        JsonObject sent = wangFang.next("RC:TxtMsg");
        assertEquals("@Wang Fang I will", sent.get("content").getAsString());
        // The mention list must hold exactly u3, the member picked, and the content must begin
        // with the inserted mention followed by the typed words.
        assertEquals("[\"u3\"]", sent.getAsJsonObject("mentionedInfo").get("userIdList").toString());
    }

    @Test
    public void aPictureAndAFileReachThePeerWithTheSameBytes() throws Exception {
        RceActivity main = logIn("liuyang");
        RelayClient lina = RelayClient.logIn(server, "lina");
        lina.send(1, "u4", "RC:TxtMsg", "{\"content\":\"the plan, please\"}");
        ChatActivity chat = openFromTheChatsTab(main, "Li Na");
        // Both files go into the activity's cache dir, so the file URI handed back as the picker's
        // result points at a readable file.
        File picture = new File(chat.getCacheDir(), "plan.png");
        // A blank 32 by 24 PNG; its width is checked again on the thumbnail.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", picture);
        File notes = new File(chat.getCacheDir(), "plan.txt");
        Files.write(notes.toPath(), "step 1: build\nstep 2: ship\n".getBytes(StandardCharsets.UTF_8));

        sendThroughPlugin(chat, R.string.rc_plugin_image, picture);
        sendThroughPlugin(chat, R.string.rc_plugin_file, notes);

        JsonObject image = lina.next("RC:ImgMsg");
        // The uploaded picture is downloaded from remoteUrl and compared byte for byte, and the
        // image at thumUri must keep the 32-pixel width.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), download(image.get("remoteUrl").getAsString()));
        assertEquals(32, ImageIO.read(new URL(image.get("thumUri").getAsString())).getWidth());
        JsonObject file = lina.next("RC:FileMsg");
        assertEquals("plan.txt", file.get("name").getAsString());
        // The file message must keep the file's name and upload the same bytes that were written.
        assertArrayEquals(Files.readAllBytes(notes.toPath()), download(file.get("remoteUrl").getAsString()));
    }

    @Test
    public void aMessageInTheBackgroundIsNotifiedUnderTheSendersName() throws Exception {
        logIn("liuyang");
        // the user leaves the app
        Context app = RuntimeEnvironment.getApplication();
        // The activity manager's shadow reports only this process, as cached, so the app does not
        // count as being in the foreground when the message arrives.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        RelayClient.logIn(server, "lina").send(1, "u4", "RC:TxtMsg", "{\"content\":\"call me\"}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously; the first one must carry the sender's display
        // name as its title and the text as its body.
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Li Na", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("call me", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private static void type(ChatActivity chat, String text) {
        // append keeps what is already in the input, so a mention chosen earlier stays in front of
        // the words typed after it.
        EditText input = ((RongExtension) chat.findViewById(R.id.rc_extension)).getInputEditText();
        input.append(text);
    }

    /** "More", the plug-in of that title, and the file picked in the system picker that it opens. */
    private static void sendThroughPlugin(ChatActivity chat, int title, File picked) {
        RongExtension extension = chat.findViewById(R.id.rc_extension);
        ArrayList<View> found = new ArrayList<>();
        // The More button is found by its content description and the plug-in by its visible
        // title; get(0) takes the first match and throws if none was found.
        extension.findViewsWithText(found, chat.getString(R.string.rc_plugins), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        found.clear();
        extension.findViewsWithText(found, chat.getString(title), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The system picker is never run: its result is supplied directly as an OK intent carrying
        // the picked file's URI.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole body at the URL; try-with-resources closes the stream even when the read
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
