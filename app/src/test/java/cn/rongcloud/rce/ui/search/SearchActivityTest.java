/*
 * These tests drive SearchActivity over the synced organisation and the IM message store. Each
 * test types through type or opens the screen with a preset intent, then waits for text to appear
 * with awaitText. The staff test also submits a search with the IME action and checks that a new
 * screen lists it in its history. The message tests store texts through RongIMClient before the
 * screen opens, then search within one private conversation.
 */
package cn.rongcloud.rce.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.contact.ContactsTestSupport;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** Searching everything: staff, positions and departments from the synced organisation, conversations by their messages; the history. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends ContactsTestSupport {

    /**
     * Sets the search box text, then lets 600 ms of main-looper time pass so the search work
     * posted after the text change runs.
     */
    private static void type(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_search)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void findsStaffPositionsAndDepartmentsAndKeepsTheSearch() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View results = activity.findViewById(R.id.fragment_container);

        type(activity, "Wang");
        awaitText(results, "Wang Fang");
        type(activity, "Engineering");
        awaitText(results, "Engineering");
        awaitText(results, "Head of Engineering（1人）");  // Li Na's post
        ((EditText) activity.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A fresh screen lists the saved keyword. Tapping it puts the keyword back into the search
        // box.
        awaitText(again.findViewById(R.id.lv_history_list), "Engineering").performClick();
        assertEquals("Engineering", ((EditText) again.findViewById(R.id.et_search)).getText().toString());
    }

    @Test
    public void saysWhenNothingMatches() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        type(activity, "Quokka");
        // The fragment shows its no-results text, which includes the typed word.
        awaitText(activity.findViewById(R.id.fragment_container), "没有搜索到“Quokka”相关结果");
    }

    @Test
    public void findsAConversationByItsMessages() throws Exception {
        // A private message to u2 makes that conversation findable by its text.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "u2",
                TextMessage.obtain("the quarterly budget"), null, null, null);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        type(activity, "budget");
        awaitText(activity.findViewById(R.id.fragment_container), "Li Na");
    }

    @Test
    public void keepsTheKeywordOfALongMessageThatStartsWithIt() throws Exception {
        // Each append adds 20 characters, so after 20 appends the text is 6 + 400 = 406
        // characters, starting with the keyword.
        StringBuilder text = new StringBuilder("budget");
        while (text.length() < 400) {
            text.append(" of the next quarter");
        }
        // The same long text is sent twice to the same conversation.
        for (int i = 0; i < 2; i++) {
            RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "u2",
                    TextMessage.obtain(text.toString()), null, null, null);
        }
        // This intent opens message search inside conversation u2 with no editor, using the given
        // display name and a preset keyword.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchActivity.TYPE, SearchActivity.TYPE_MESSAGE_SEARCH_NO_EDITOR)
                .putExtra(SearchActivity.USER_SHOW_NAME, "Li Na")
                .putExtra(SearchActivity.CONVERSATION_TYPE, Conversation.ConversationType.PRIVATE.getValue())
                .putExtra(SearchActivity.CONVERSATION_ID, "u2")
                .putExtra(SearchActivity.SEARCH_TEXT, "budget");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        TextView message = (TextView) awaitText(activity.findViewById(R.id.fragment_container), text.toString());
        // The row holds the whole text and is cut with an ellipsis at the end, so the leading
        // keyword stays visible.
        assertEquals(TextUtils.TruncateAt.END, message.getEllipsize());
    }

    @Test
    public void showsTheMessagesOfASenderWhoIsNoLongerStaff() throws Exception {
        // The message comes in from u9, an id the synced staff does not include.
        RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, "u9", "u9",
                new Message.ReceivedStatus(1), TextMessage.obtain("the old budget"), null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchActivity.TYPE, SearchActivity.TYPE_MESSAGE_SEARCH_NO_EDITOR)
                .putExtra(SearchActivity.USER_SHOW_NAME, "Former colleague")
                .putExtra(SearchActivity.CONVERSATION_TYPE, Conversation.ConversationType.PRIVATE.getValue())
                .putExtra(SearchActivity.CONVERSATION_ID, "u9")
                .putExtra(SearchActivity.SEARCH_TEXT, "budget");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        awaitText(activity.findViewById(R.id.fragment_container), "the old budget");
        // The heading uses the USER_SHOW_NAME from the intent for this sender.
        awaitText(activity.findViewById(R.id.fragment_container), "Former colleague");
    }
}
