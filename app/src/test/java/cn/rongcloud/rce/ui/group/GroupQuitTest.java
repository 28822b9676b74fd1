/*
 * Works through g1's detail screen as a member: turns the favourite switch off and back on,
 * checking each change by its toast, then quits the group and checks the result on the server.
 */
package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;

/** A member on the group's detail screen: favourite off and on, then quits (a server of its own, so that the quit reaches no other test's log-in). */
@RunWith(RobolectricTestRunner.class)
public class GroupQuitTest extends GroupScreens {

    @Test
    public void aMemberTakesTheGroupOffContactsAndBackThenQuits() throws Exception {
        logInAs("lina");
        final GroupChatDetailActivity detail = detail();
        View favourite = detail.findViewById(R.id.saveToContact).findViewById(R.id.switch_button);
        final Switch saved = (Switch) favourite;
        // The switch shows as checked once the detail screen has learned the group is saved, so
        // the first click removes it.
        await(saved::isChecked);
        favourite.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.rce_remove_success), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts is needed, or the next wait would pass at once on the removal
        // message still held.
        ShadowToast.reset();
        favourite.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.rce_add_success), ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.btnQuitGroup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        // Quitting finishes the detail screen with RESULT_OK for whatever screen opened it.
        await(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Afterwards, the server's membership lookup for u2 in g1 must answer 10605 rather than
        // the 10000 that the other tests expect for members.
        assertEquals(10605, asUser("u2", "GET", "/groups/g1/members/u2", null).get("code").getAsInt());
    }
}
