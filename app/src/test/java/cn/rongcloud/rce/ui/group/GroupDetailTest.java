/*
 * Drives the group detail screen as the owner through a chain of child screens. Each change opens
 * a child screen through follow, the test acts there, and answer waits for it to finish and passes
 * its result back to the detail screen by hand. The detail rows are checked afterwards. Member
 * counts, the group name and the alias are read from ListItemTextView rows that update once the
 * server replies. A second test searches members by mobile number from the remove screen.
 */
package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.ui.widget.ListItemTextView;

/** The group's detail screen: its members, adding (executives set apart) and removing members, renaming (not to one character), my alias set and cleared. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailTest extends GroupScreens {

    /** Opens the screen that the detail screen starts on a click, and hands that screen's result back to it. */
    private static <T extends Activity> T follow(GroupChatDetailActivity detail, Class<T> screen) throws Exception {
        // Takes the next started intent and fails if it targets a different screen.
        Intent intent = nextStarted(detail);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void answer(GroupChatDetailActivity detail, Activity screen) throws Exception {
        await(screen::isFinishing);
        // The finished screen's own intent, result code and result intent are delivered to the
        // detail screen as if it had returned normally.
        shadowOf(detail).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void awaitDetail(final ListItemTextView row, final String text) throws Exception {
        // The text may land in either the title or the detail of the row, so both are accepted.
        await(() -> text.equals(row.getDetail()) || text.equals(row.getTitle()));
    }

    @Test
    public void theOwnerAddsAndRemovesAMemberRenamesAndSetsAnAlias() throws Exception {
        logInAs("wangfang");
        final GroupChatDetailActivity detail = detail();
        ListItemTextView members = detail.findViewById(R.id.moreGroupMember);
        awaitDetail(members, detail.getString(R.string.rce_group_members, 3));
        assertEquals(detail.getString(R.string.rce_group_members, 3), members.getTitle());

        // the add button opens the contact picker with the members preselected: a department's members are added
        final LinearLayout avatars = detail.findViewById(R.id.groupMemberContainer);
        // Counted from the end of the avatar row, the second-last cell opens the add picker and
        // the last cell opens the remove screen.
        avatars.getChildAt(avatars.getChildCount() - 2).performClick();
        AddGroupMemberActivity picker = follow(detail, AddGroupMemberActivity.class);
        final RecyclerView rows = picker.findViewById(R.id.recyclerView);
        row(rows, picker.getString(R.string.rce_company_organization)).itemView.performClick();
        // an executive (zhangwei, Management) is set apart for an owner who is none, and is not added
        row(rows, "Management").itemView.findViewById(R.id.check_iv).performClick();
        // restrictedContacts is a static map. u1 landing there, not in the selection, marks the
        // executive as set apart.
        await(() -> SelectContactActivity.restrictedContacts.containsKey("u1"));
        row(rows, "Operations").itemView.findViewById(R.id.check_iv).performClick();
        await(() -> SelectContactActivity.getSelectedContacts().containsKey("u6"));
        picker.findViewById(R.id.confirmButton).performClick();
        answer(detail, picker);
        // Only Operations' u5 and u6 are returned, and the Management member u1 is not.
        assertEquals(Arrays.asList("u5", "u6"), shadowOf(picker).getResultIntent().getStringArrayListExtra("selectedContacts"));
        // Three members plus the two added makes five.
        awaitDetail(members, detail.getString(R.string.rce_group_members, 5));
        assertEquals(detail.getString(R.string.rce_group_members, 5), members.getTitle());

        avatars.getChildAt(avatars.getChildCount() - 1).performClick();
        GroupMemberDetailActivity remove = follow(detail, GroupMemberDetailActivity.class);
        final ListView list = remove.findViewById(R.id.list_group_member);
        await(() -> list.getAdapter().getCount() == 4);  // the members but the owner
        // Clicks the row of u5 to mark it for removal. getView supplies a view to pass as the
        // click's argument.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("u5".equals(((GroupMemberInfo) list.getAdapter().getItem(i)).getMemberId())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        remove.findViewById(R.id.tag_delete_container).performClick();
        // tv_prompt_positive confirms the removal, after which the count drops from five to four.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        answer(detail, remove);
        awaitDetail(members, detail.getString(R.string.rce_group_members, 4));
        assertEquals(detail.getString(R.string.rce_group_members, 4), members.getTitle());

        detail.findViewById(R.id.groupName).performClick();
        ChangeGroupNameActivity rename = follow(detail, ChangeGroupNameActivity.class);
        ((ClearWriteEditText) rename.findViewById(R.id.changeGroupName)).setText("M");
        rename.findViewById(R.id.tv_custom_nav_option).performClick();
        // A one-character name is refused with this toast, and the screen stays open for a valid
        // name.
        assertEquals(rename.getString(R.string.rce_group_name_length_error), ShadowToast.getTextOfLatestToast());
        ((ClearWriteEditText) rename.findViewById(R.id.changeGroupName)).setText("Mobile Squad");
        Thread.sleep(850);  // past the save button's double-tap guard (800 ms of the wall clock)
        rename.findViewById(R.id.tv_custom_nav_option).performClick();
        answer(detail, rename);
        // The detail row shows the new name once the result has been passed back.
        assertEquals("Mobile Squad", ((ListItemTextView) detail.findViewById(R.id.groupName)).getDetail());

        detail.findViewById(R.id.myGroupAlias).performClick();
        UpdateGroupAliasActivity alias = follow(detail, UpdateGroupAliasActivity.class);
        ((ClearWriteEditText) alias.findViewById(R.id.updateGroupAlias)).setText("Fang");
        alias.findViewById(R.id.tv_custom_nav_option).performClick();
        answer(detail, alias);
        // A non-empty alias is shown as entered in the detail row.
        assertEquals("Fang", ((ListItemTextView) detail.findViewById(R.id.myGroupAlias)).getDetail());

        // an emptied alias is cleared on the server
        detail.findViewById(R.id.myGroupAlias).performClick();
        alias = follow(detail, UpdateGroupAliasActivity.class);
        ((ClearWriteEditText) alias.findViewById(R.id.updateGroupAlias)).setText("");
        alias.findViewById(R.id.tv_custom_nav_option).performClick();
        answer(detail, alias);
        // After the empty alias is saved, the row falls back to the rce_group_alias_unset text.
        assertEquals(detail.getString(R.string.rce_group_alias_unset), ((ListItemTextView) detail.findViewById(R.id.myGroupAlias)).getDetail());
    }

    @Test
    public void aMemberToRemoveFoundByMobileNumberIsListedByName() throws Exception {
        logInAs("wangfang");
        final GroupChatDetailActivity detail = detail();
        awaitDetail(detail.findViewById(R.id.moreGroupMember), detail.getString(R.string.rce_group_members, 3));
        LinearLayout avatars = detail.findViewById(R.id.groupMemberContainer);
        avatars.getChildAt(avatars.getChildCount() - 1).performClick();
        GroupMemberDetailActivity remove = follow(detail, GroupMemberDetailActivity.class);
        // The option button on the remove screen starts member search.
        remove.findViewById(R.id.imgbtn_nav_option).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, nextStarted(remove)).setup().get();

        ((EditText) search.findViewById(R.id.et_search)).setText("13800000004");
        final ListView results = search.findViewById(R.id.lv_search_result);
        // Results appear after the text is entered, so the test waits until exactly one is listed.
        await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        // The row found by mobile number shows the member's name, not the number searched.
        TextView title = results.getAdapter().getView(0, null, results).findViewById(R.id.rce_title);
        assertEquals("Liu Yang", title.getText().toString());
    }
}
