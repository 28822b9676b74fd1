package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import standin.server.StubServer;

/** The group's detail screen: its members, adding and removing one, renaming, my alias, favourite off and on; a member quits. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailTest {
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** Opens the screen that the detail screen starts on a click, and hands that screen's result back to it. */
    private static <T extends Activity> T follow(GroupChatDetailActivity detail, Class<T> screen) throws Exception {
        Intent intent = GroupScreens.nextStarted(detail);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void answer(GroupChatDetailActivity detail, Activity screen) throws Exception {
        GroupScreens.await(screen::isFinishing);
        shadowOf(detail).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void awaitDetail(final ListItemTextView row, final String text) throws Exception {
        GroupScreens.await(() -> text.equals(row.getDetail()) || text.equals(row.getTitle()));
    }

    @Test
    public void theOwnerAddsAndRemovesAMemberRenamesAndSetsAnAlias() throws Exception {
        server = GroupScreens.logIn("wangfang");
        final GroupChatDetailActivity detail = GroupScreens.detail();
        ListItemTextView members = detail.findViewById(R.id.moreGroupMember);
        awaitDetail(members, detail.getString(R.string.rce_group_members, 3));
        assertEquals(detail.getString(R.string.rce_group_members, 3), members.getTitle());

        // the add button opens the contact picker with the members preselected; the picker answers with the added ones
        final LinearLayout avatars = detail.findViewById(R.id.groupMemberContainer);
        avatars.getChildAt(avatars.getChildCount() - 2).performClick();
        Intent pick = GroupScreens.nextStarted(detail);
        assertEquals(AddGroupMemberActivity.class.getName(), pick.getComponent().getClassName());
        Intent picked = new Intent().putStringArrayListExtra("selectedContacts", new ArrayList<>(Arrays.asList("u1")));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, picked);
        awaitDetail(members, detail.getString(R.string.rce_group_members, 4));
        assertEquals(detail.getString(R.string.rce_group_members, 4), members.getTitle());

        avatars.getChildAt(avatars.getChildCount() - 1).performClick();
        GroupMemberDetailActivity remove = follow(detail, GroupMemberDetailActivity.class);
        final ListView list = remove.findViewById(R.id.list_group_member);
        GroupScreens.await(() -> list.getAdapter().getCount() == 4);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("u1".equals(((GroupMemberInfo) list.getAdapter().getItem(i)).getMemberId())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        remove.findViewById(R.id.tag_delete_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        answer(detail, remove);
        awaitDetail(members, detail.getString(R.string.rce_group_members, 3));
        assertEquals(detail.getString(R.string.rce_group_members, 3), members.getTitle());

        detail.findViewById(R.id.groupName).performClick();
        ChangeGroupNameActivity rename = follow(detail, ChangeGroupNameActivity.class);
        ((ClearWriteEditText) rename.findViewById(R.id.changeGroupName)).setText("Mobile Squad");
        rename.findViewById(R.id.tv_custom_nav_option).performClick();
        answer(detail, rename);
        assertEquals("Mobile Squad", ((ListItemTextView) detail.findViewById(R.id.groupName)).getDetail());

        detail.findViewById(R.id.myGroupAlias).performClick();
        UpdateGroupAliasActivity alias = follow(detail, UpdateGroupAliasActivity.class);
        ((ClearWriteEditText) alias.findViewById(R.id.updateGroupAlias)).setText("Fang");
        alias.findViewById(R.id.tv_custom_nav_option).performClick();
        answer(detail, alias);
        assertEquals("Fang", ((ListItemTextView) detail.findViewById(R.id.myGroupAlias)).getDetail());
    }

    @Test
    public void aMemberTakesTheGroupOffContactsAndBackThenQuits() throws Exception {
        server = GroupScreens.logIn("lina");
        final GroupChatDetailActivity detail = GroupScreens.detail();
        View favourite = detail.findViewById(R.id.saveToContact).findViewById(R.id.switch_button);
        final Switch saved = (Switch) favourite;
        GroupScreens.await(saved::isChecked);
        favourite.performClick();
        GroupScreens.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.rce_remove_success), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        favourite.performClick();
        GroupScreens.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.rce_add_success), ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.btnQuitGroup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        GroupScreens.await(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(10605, GroupScreens.asUser(server, "u2", "GET", "/groups/g1/members/u2", null));
    }
}
