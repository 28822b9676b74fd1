/*
 * Tests the group notice screens for g1 against the test server. notice() reaches the notice
 * screen from the detail screen. publish() goes on to the editor through the title bar's right
 * text, enters the text and confirms in the dialog. It then waits until the editor either finishes
 * or shows a toast, so one helper serves both the allowed and the refused case. The owner's test
 * reopens the notice to read the text back and then clears it; the member's test only checks the
 * refusal toast.
 */
package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;

/** The group notice: the owner publishes, everyone reads it, the owner clears it; a member may not publish. */
@RunWith(RobolectricTestRunner.class)
public class GroupNoticeTest extends GroupScreens {

    /** The group's detail screen, then its notice row. */
    private static GroupNoticeActivity notice() throws Exception {
        // detail() opens g1 through its chat screen, and the notice row is clicked once the detail
        // screen is set up.
        GroupChatDetailActivity detail = detail();
        detail.findViewById(R.id.itv_group_announcement).performClick();
        return Robolectric.buildActivity(GroupNoticeActivity.class, nextStarted(detail)).setup().get();
    }

    /** The notice screen's create button (no notice yet), and the text published in the editor that it opens. */
    private static GroupNoticeEditActivity publish(String text) throws Exception {
        GroupNoticeActivity notice = notice();
        // With no notice yet, the right text acts as the create button, and the editor is built
        // from the intent the notice screen started.
        notice.findViewById(R.id.tv_right_text).performClick();
        final GroupNoticeEditActivity edit = Robolectric.buildActivity(GroupNoticeEditActivity.class, nextStarted(notice)).setup().get();
        ((EditText) edit.findViewById(R.id.editText_notice)).setText(text);
        edit.findViewById(R.id.tv_right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        // Either outcome ends the wait: finishing means the publish went through, and a toast
        // means it was refused, so callers tell the two apart afterwards.
        await(() -> edit.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return edit;
    }

    @Test
    public void theOwnerPublishesReadsAndClearsTheNotice() throws Exception {
        logInAs("wangfang");
        // A finishing editor means the publish succeeded; a refusal would have left it open with a
        // toast.
        assertTrue(publish("Stand-up at ten").isFinishing());

        // A fresh notice screen is opened to read the text back, so the content must come from the
        // server rather than from the editor.
        final GroupNoticeActivity notice = notice();
        final TextView content = notice.findViewById(R.id.rce_group_notice_content);
        await(() -> content.getText().toString().equals("Stand-up at ten"));
        assertEquals("Stand-up at ten", content.getText().toString());

        // On a screen that holds a notice, the same right text leads to clearing it, behind a
        // confirm dialog.
        notice.findViewById(R.id.tv_right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        final View empty = notice.findViewById(R.id.linear_group_notice_empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(notice.getString(R.string.rce_group_notice_clear_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberMayNotPublish() throws Exception {
        logInAs("lina");
        GroupNoticeEditActivity edit = publish("Mine");
        // For a member, the latest toast is the no-permission text, and the editor does not
        // finish.
        assertEquals(edit.getString(R.string.rce_group_notice_has_no_permission), ShadowToast.getTextOfLatestToast());
    }
}
