package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.utils.Const;
import standin.server.StubServer;

/** The group notice: the owner publishes, everyone reads it, the owner clears it; a member may not publish. */
@RunWith(RobolectricTestRunner.class)
public class GroupNoticeTest {
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    private static Intent forGroup(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Const.GROUP_ID, "g1");
    }

    private static GroupNoticeEditActivity publish(String text) throws Exception {
        final GroupNoticeEditActivity edit = Robolectric.buildActivity(GroupNoticeEditActivity.class,
                forGroup(GroupNoticeEditActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.editText_notice)).setText(text);
        edit.findViewById(R.id.tv_right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        GroupScreens.await(() -> edit.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return edit;
    }

    @Test
    public void theOwnerPublishesReadsAndClearsTheNotice() throws Exception {
        server = GroupScreens.logIn("wangfang");
        assertTrue(publish("Stand-up at ten").isFinishing());

        final GroupNoticeActivity notice = Robolectric.buildActivity(GroupNoticeActivity.class,
                forGroup(GroupNoticeActivity.class)).setup().get();
        final TextView content = notice.findViewById(R.id.rce_group_notice_content);
        GroupScreens.await(() -> content.getText().toString().equals("Stand-up at ten"));
        assertEquals("Stand-up at ten", content.getText().toString());

        notice.findViewById(R.id.tv_right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        final View empty = notice.findViewById(R.id.linear_group_notice_empty);
        GroupScreens.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(notice.getString(R.string.rce_group_notice_clear_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberMayNotPublish() throws Exception {
        server = GroupScreens.logIn("lina");
        GroupNoticeEditActivity edit = publish("Mine");
        assertEquals(edit.getString(R.string.rce_group_notice_has_no_permission), ShadowToast.getTextOfLatestToast());
    }
}
