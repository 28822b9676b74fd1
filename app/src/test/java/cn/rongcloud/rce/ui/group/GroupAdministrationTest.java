package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.ui.utils.Const;
import standin.server.StubServer;

/** Group administration by the owner: join permission, owner transfer, dismiss; a member is refused (each test changes g1: a server of its own). */
@RunWith(RobolectricTestRunner.class)
public class GroupAdministrationTest {
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** The management screen as the owner reaches it: the group's detail screen, then its management entry. */
    static GroupManagementActivity management() throws Exception {
        final GroupChatDetailActivity detail = GroupScreens.detail();
        final View entry = detail.findViewById(R.id.layoutGroupManagement);
        GroupScreens.await(() -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
        Intent intent = GroupScreens.nextStarted(detail);
        assertEquals(GroupManagementActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GroupManagementActivity.class, intent.putExtra("is_air_group", true)).setup().get();
    }

    private static CompoundButton switchOf(Activity screen, int row) {
        return screen.findViewById(row).findViewById(R.id.switch_button);
    }

    @Test
    public void theOwnerSetsJoinPermissionThenHandsTheGroupOn() throws Exception {
        server = GroupScreens.logIn("wangfang");
        GroupManagementActivity screen = management();
        final CompoundButton permission = switchOf(screen, R.id.groupJoinValidation);
        permission.performClick();
        GroupScreens.await(() -> false);
        final CompoundButton reopened = switchOf(management(), R.id.groupJoinValidation);
        GroupScreens.await(reopened::isChecked);
        assertTrue(reopened.isChecked());

        final ChooseNewOwnerActivity choose = Robolectric.buildActivity(ChooseNewOwnerActivity.class,
                new Intent().putExtra(Const.GROUP_ID, "g1")).setup().get();
        final ListView members = choose.findViewById(R.id.list_group_choose_new_owner);
        GroupScreens.await(() -> members.getAdapter().getCount() == 2);
        members.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        GroupScreens.await(choose::isFinishing);
        assertTrue(shadowOf(choose).getResultIntent().getBooleanExtra("group_owner_transfer_success", false));
    }

    @Test
    public void theOwnerDismissesTheGroup() throws Exception {
        server = GroupScreens.logIn("wangfang");
        final GroupManagementActivity screen = management();
        screen.findViewById(R.id.groupDismiss).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        GroupScreens.await(screen::isFinishing);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("group_dismiss_success", false));
    }

    @Test
    public void aMemberSeesNoManagementAndIsRefusedDismissing() throws Exception {
        server = GroupScreens.logIn("lina");
        GroupChatDetailActivity detail = GroupScreens.detail();
        final View entry = detail.findViewById(R.id.layoutGroupManagement);
        GroupScreens.await(() -> entry.getVisibility() == View.GONE);
        assertEquals(View.GONE, entry.getVisibility());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupManagementActivity.class).putExtra(Const.GROUP_ID, "g1");
        GroupManagementActivity screen = Robolectric.buildActivity(GroupManagementActivity.class, intent).setup().get();
        screen.findViewById(R.id.groupDismiss).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        GroupScreens.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.rce_group_dismiss_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
