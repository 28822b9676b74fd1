/*
 * Checks group management rules against the server. The owner toggles join permission and
 * transfers ownership of g1, ignores update events about another group, and dismisses a group made
 * by the test. A plain member finds the management entry hidden and is refused when dismissing.
 * Changes are confirmed either by reopening the screen or by querying the server as another user
 * through asUser.
 */
package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.ui.utils.Const;
import io.rong.eventbus.EventBus;

/** Group administration by the owner: no dissolution switch in a plain group, join permission, owner transfer (g1 to Li Na), dismiss (a group of the test's own); a member (Liu Yang) is refused. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdministrationTest extends GroupScreens {

    /**
     * Each settings row holds its own switch_button, so the row is found first and the switch is
     * looked up inside it.
     */
    private static CompoundButton switchOf(Activity screen, int row) {
        return screen.findViewById(row).findViewById(R.id.switch_button);
    }

    @Test
    public void theOwnerSetsJoinPermissionThenHandsTheGroupOn() throws Exception {
        logInAs("wangfang");
        GroupManagementActivity screen = management("g1");
        // g1 is a plain group, so its dissolution row is hidden from the owner.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutGroupDissolve).getVisibility());
        final CompoundButton permission = switchOf(screen, R.id.groupJoinValidation);
        permission.performClick();
        // The switch's effect is checked on the server as u3, whose group record should show
        // need_join_permit as 1.
        await(() -> asUser("u3", "GET", "/groups/g1", null).getAsJsonObject("result").get("need_join_permit").getAsInt() == 1);
        // A fresh screen shows that the setting is loaded back from the server rather than kept in
        // the first screen's views.
        GroupManagementActivity again = management("g1");
        final CompoundButton reopened = switchOf(again, R.id.groupJoinValidation);
        await(reopened::isChecked);
        assertTrue(reopened.isChecked());

        again.findViewById(R.id.groupManagerTransfer).performClick();
        final ChooseNewOwnerActivity choose = Robolectric.buildActivity(ChooseNewOwnerActivity.class, nextStarted(again)).setup().get();
        final ListView members = choose.findViewById(R.id.list_group_choose_new_owner);
        // Two members are offered as new owners, and the first one listed is picked before the
        // confirming dialog.
        await(() -> members.getAdapter().getCount() == 2);
        members.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        await(choose::isFinishing);
        assertTrue(shadowOf(choose).getResultIntent().getBooleanExtra("group_owner_transfer_success", false));
    }

    @Test
    public void anUpdateOfAnotherGroupLeavesTheOwnersManagementOpen() throws Exception {
        logInAs("wangfang");
        // Two groups are created on the server. One is owned by u4 with u3 as a member, and the
        // other is owned by u3. Only the second is opened for management.
        String other = asUser("u4", "POST", "/groups", "{\"name\":\"Lunch\",\"member_ids\":[\"u3\"]}")
                .getAsJsonObject("result").get("id").getAsString();
        String mine = asUser("u3", "POST", "/groups", "{\"name\":\"Drill\",\"member_ids\":[\"u4\"]}")
                .getAsJsonObject("result").get("id").getAsString();
        GroupManagementActivity screen = management(mine);
        final GroupInfo[] info = {null};
        GroupTask.getInstance().getGroupInfo(other, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                info[0] = groupInfo;
            }
        });
        await(() -> info[0] != null);
        // The latest dialog is noted, so that any dialog shown in reaction to the event would
        // replace it and fail assertSame.
        Dialog before = ShadowDialog.getLatestDialog();
        EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(info[0]));
        // Runs the main looper until it is idle, so the event's handlers have run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theOwnerDismissesTheGroup() throws Exception {
        logInAs("wangfang");
        String groupId = asUser("u3", "POST", "/groups", "{\"name\":\"Release\",\"member_ids\":[\"u4\"]}")
                .getAsJsonObject("result").get("id").getAsString();
        final GroupManagementActivity screen = management(groupId);
        screen.findViewById(R.id.groupDismiss).performClick();
        // tv_positive confirms the dismiss dialog. On success the screen finishes with
        // group_dismiss_success set in its result.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        await(screen::isFinishing);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("group_dismiss_success", false));
    }

    @Test
    public void aMemberSeesNoManagementAndIsRefusedDismissing() throws Exception {
        logInAs("liuyang");
        GroupChatDetailActivity detail = detail("g1");
        final View entry = detail.findViewById(R.id.layoutGroupManagement);
        // The entry's visibility is set after the member's role is loaded, so it is awaited.
        await(() -> entry.getVisibility() == View.GONE);
        assertEquals(View.GONE, entry.getVisibility());

        // The management screen is opened directly with the group id, bypassing the hidden entry,
        // so the dismiss request reaches the server and its refusal shows as the failure toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupManagementActivity.class).putExtra(Const.GROUP_ID, "g1");
        GroupManagementActivity screen = Robolectric.buildActivity(GroupManagementActivity.class, intent).setup().get();
        screen.findViewById(R.id.groupDismiss).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.rce_group_dismiss_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
