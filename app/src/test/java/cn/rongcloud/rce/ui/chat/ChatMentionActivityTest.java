/*
 * Checks the @mention picker of a group chat for u2. Typing "@" in the input starts the picker for
 * a result, the picker lists the group's members other than the user, and a tap on a row returns
 * that member in the result intent, with ALL_MEMBER false and the chosen UserInfo.
 */
package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.utils.Const;
import io.rong.imkit.RongExtension;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

/** @mention: the picker that "@" in a group chat opens lists the group's other members and hands back the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class ChatMentionActivityTest extends LoggedIn {

    @Test
    public void handsBackTheChosenMember() throws Exception {
        logInAs("lina");
        ChatActivity chat = openChat(Conversation.ConversationType.GROUP, "g1", "Mobile Team");
        ((RongExtension) chat.findViewById(R.id.rc_extension)).getInputEditText().append("@");
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatMentionActivity activity = Robolectric.buildActivity(ChatMentionActivity.class, pick).setup().get();
        ListView list = activity.findViewById(R.id.rce_mention_list);
        // At least two rows are awaited and then exactly two are required, so a late extra row
        // would also fail the test.
        await(() -> list.getAdapter().getCount() >= 2);
        assertEquals(2, list.getAdapter().getCount());

        android.view.View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default true makes the check fail when the extra is missing, so ALL_MEMBER must be
        // present and false.
        assertFalse(result.getBooleanExtra(Const.ALL_MEMBER, true));
        UserInfo chosen = result.getParcelableExtra(Const.USER_INFO);
        assertEquals(((TextView) row.findViewById(R.id.rce_title)).getText().toString(), chosen.getName());
        // u2 is the logged-in user, so the row handed back must be another member.
        assertNotEquals("u2", chosen.getUserId());
    }
}
