package cn.rongcloud.rce.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.utils.Const;
import io.rong.imlib.model.UserInfo;
import standin.server.StubServer;

/** @mention: the picker lists the group's other members and hands back the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class ChatMentionActivityTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("lina");
    }

    @After
    public void stop() {
        LoggedIn.out(server);
    }

    @Test
    public void handsBackTheChosenMember() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatMentionActivity.class).putExtra(Const.TARGET_ID, "g1");
        ChatMentionActivity activity = Robolectric.buildActivity(ChatMentionActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.rce_mention_list);
        for (int i = 0; i < 250 && list.getAdapter().getCount() < 2; i++) {
            LoggedIn.idle();
        }
        assertEquals(2, list.getAdapter().getCount());

        android.view.View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(result.getBooleanExtra(Const.ALL_MEMBER, true));
        UserInfo chosen = result.getParcelableExtra(Const.USER_INFO);
        assertEquals(((TextView) row.findViewById(R.id.rce_title)).getText().toString(), chosen.getName());
        assertNotEquals("u2", chosen.getUserId());
    }
}
