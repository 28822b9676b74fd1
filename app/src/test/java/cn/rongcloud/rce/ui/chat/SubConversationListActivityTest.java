package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

/** The sub-conversation list that the kit opens for a gathered type lists that type's conversations under its title. */
@RunWith(RobolectricTestRunner.class)
public class SubConversationListActivityTest extends LoggedIn {

    @Test
    public void listsTheGatheredPrivateChats() throws Exception {
        logInAs("zhangwei");
        RongIMClient im = RongIMClient.getInstance();
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u2", TextMessage.obtain("hello"), null, null, null);
        im.sendMessage(Conversation.ConversationType.PRIVATE, "u3", TextMessage.obtain("hello"), null, null, null);
        // The type=private query is what the screen reads to choose both the gathered conversation
        // type and its title.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("rong://" + RuntimeEnvironment.getApplication().getPackageName() + "/subconversationlist?type=private"));
        SubConversationListActivity activity = Robolectric.buildActivity(SubConversationListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.rc_list);
        // The adapter stays null until the screen binds its list, so the wait checks for it before
        // counting; waiting for at least two lets the assert below catch any extra rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("单聊", ((TextView) activity.findViewById(R.id.tv_nav_title)).getText().toString());
    }

    @Test
    public void showsTheDefaultTitleWhenNoTypeIsGiven() throws Exception {
        logInAs("zhangwei");
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("rong://" + RuntimeEnvironment.getApplication().getPackageName() + "/subconversationlist"));
        SubConversationListActivity activity = Robolectric.buildActivity(SubConversationListActivity.class, intent).setup().get();

        // The title is checked with no wait, so it must already be set during setup and not after
        // a query.
        assertEquals("会话", ((TextView) activity.findViewById(R.id.tv_nav_title)).getText().toString());
    }
}
