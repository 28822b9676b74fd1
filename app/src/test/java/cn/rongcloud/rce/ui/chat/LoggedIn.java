package cn.rongcloud.rce.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.login.LoginActivity;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * The chat tests: the README's start, a seed user logged in, and the chat screens reached as the app reaches them.
 */
public abstract class LoggedIn extends WithStandInServer {

    /** The user logs in on the launcher screen and lands on the chats tab. */
    protected static RceActivity logIn(String account) throws InterruptedException {
        RongIMClient.getInstance().logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((ClearWriteEditText) login.findViewById(R.id.loginAccount)).setText(account);
        ((ClearWriteEditText) login.findViewById(R.id.loginPwd)).setText("pass1234");
        login.findViewById(R.id.loginButton).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(RceActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Taps the chats tab's row of that name and opens the chat that it starts. */
    protected static ChatActivity openFromTheChatsTab(RceActivity main, String name) throws InterruptedException {
        ListView list = main.findViewById(R.id.rc_list);
        await(() -> row(list, R.id.rc_conversation_title, name) >= 0);
        int row = row(list, R.id.rc_conversation_title, name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The chat that the app opens through the kit (RongIM.startConversation), as a person's or group's page does. */
    protected static ChatActivity openChat(Conversation.ConversationType type, String targetId, String title) {
        Application app = RuntimeEnvironment.getApplication();
        RongIM.getInstance().startConversation(app, type, targetId, title);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Types a text in the chat and sends it; gives the chat's list once it shows it sent. */
    protected static ListView send(ChatActivity chat, String text) throws InterruptedException {
        ((RongExtension) chat.findViewById(R.id.rc_extension)).getInputEditText().setText(text);
        chat.findViewById(R.id.rc_send_toggle).performClick();
        ListView list = chat.findViewById(R.id.rc_list);
        await(() -> list.getAdapter().getCount() > 0 && ((UIMessage) list.getAdapter().getItem(0)).getSentStatus() == Message.SentStatus.SENT);
        return list;
    }

    /** Long-presses the chat's message at that row and picks the menu's item of that title. */
    protected static void longPressMenu(ListView list, int row, String item) {
        list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.equals(menu.getListView().getItemAtPosition(i))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** The list's row whose view of that id shows the text, or -1. */
    protected static int row(ListView list, int textId, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView shown = list.getAdapter().getView(i, null, list).findViewById(textId);
            if (shown != null && text.equals(shown.getText().toString())) {
                return i;
            }
        }
        return -1;
    }
}
