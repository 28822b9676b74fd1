/*
 * Drives group creation under Robolectric. The main screen's option popup starts the contact
 * picker, and contacts are picked by department in the organization tree. Confirming starts the
 * group naming screen when two are picked, or a private chat when one is picked. For a new group,
 * the naming screen's result is handed back to the picker by hand, and the server is queried as a
 * member to confirm the group exists.
 */
package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.utils.Const;

/** From the main screen's option menu, a group made from picked contacts, named after them, with a portrait composed of theirs; one contact opens a private chat. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest extends GroupScreens {

    @Test
    public void twoPickedContactsMakeAGroup() throws Exception {
        logInAs("wangfang");
        final CreateGroupActivity create = fromTheMainScreen();
        RecyclerView rows = create.findViewById(R.id.recyclerView);
        // Opening the organization row lists the top departments. Ticking a department's check box
        // picks all of its members, here u5 and u6.
        row(rows, create.getString(R.string.rce_company_organization)).itemView.performClick();
        row(rows, "Operations").itemView.findViewById(R.id.check_iv).performClick();
        // The selection is filled after the click, so the test waits for u6 to be in it before
        // confirming.
        await(() -> SelectContactActivity.getSelectedContacts().containsKey("u6"));
        create.findViewById(R.id.confirmButton).performClick();

        Intent naming = nextStarted(create);
        assertEquals(SetGroupInfoActivity.class.getName(), naming.getComponent().getClassName());
        // The picked members are passed in order, and the logged-in creator is not among them.
        assertEquals(Arrays.asList("u5", "u6"), naming.getStringArrayListExtra("groupMembers"));
        final SetGroupInfoActivity info = Robolectric.buildActivity(SetGroupInfoActivity.class, naming).setup().get();
        final ImageView portrait = info.findViewById(R.id.groupPortrait);
        // The portrait is set some time after the screen opens, so its drawable is awaited.
        await(() -> portrait.getDrawable() != null);
        assertNotNull(portrait.getDrawable());
        info.findViewById(R.id.bt_create_group).performClick();
        await(info::isFinishing);
        Intent created = shadowOf(info).getResultIntent();
        // named after its members while the name stays within 16 characters
        assertEquals("Wang Fang", created.getStringExtra(Const.NAME));
        String groupId = created.getStringExtra(Const.TARGET_ID);
        // The server's code for this membership query, asked as u6 about u6, is expected to be
        // 10000 once u6 belongs to the new group.
        assertEquals(10000, asUser("u6", "GET", "/groups/" + groupId + "/members/u6", null).get("code").getAsInt());

        // The naming screen's result is delivered to the picker by hand. The picker then starts
        // the group chat for the new id and finishes.
        shadowOf(create).receiveResult(naming, shadowOf(info).getResultCode(), created);
        Intent chat = shadowOf(create).getNextStartedActivity();
        assertTrue(chat.getData().toString(), chat.getData().toString().contains("conversation/group?targetId=" + groupId));
        assertTrue(create.isFinishing());
    }

    @Test
    public void aSearchAfterGoingBackLooksInTheDepartmentShown() throws Exception {
        logInAs("wangfang");
        final CreateGroupActivity create = fromTheMainScreen();
        RecyclerView rows = create.findViewById(R.id.recyclerView);
        row(rows, create.getString(R.string.rce_company_organization)).itemView.performClick();
        // Clicking nextLevelTextView opens a department's level instead of ticking it.
        row(rows, "Engineering").itemView.findViewById(R.id.nextLevelTextView).performClick();
        row(rows, "Mobile Team").itemView.findViewById(R.id.nextLevelTextView).performClick();
        // Waits until the sub-department's members are listed before going back.
        row(rows, "Liu Yang");
        // Back returns one level, to Engineering. The search started next must therefore carry
        // that department's id, d2.
        create.onBackPressed();
        row(rows, "Li Na");
        create.findViewById(R.id.imgbtn_nav_option).performClick();
        assertEquals("d2", nextStarted(create).getStringExtra("departId"));
    }

    /** The main screen's title-bar option, then the option menu's item. */
    private static CreateGroupActivity fromTheMainScreen() throws Exception {
        RceActivity main = Robolectric.buildActivity(RceActivity.class).setup().get();
        main.findViewById(R.id.imgbtn_nav_option).performClick();
        TextView item = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menuItemCreateGroup);
        assertEquals(main.getString(R.string.rce_group_create), item.getText().toString());
        item.performClick();
        // The picker is built from the intent the main screen started after the menu click.
        return Robolectric.buildActivity(CreateGroupActivity.class, nextStarted(main)).setup().get();
    }

    @Test
    public void oneContactOpensAPrivateChat() throws Exception {
        logInAs("wangfang");
        final CreateGroupActivity create = fromTheMainScreen();
        RecyclerView rows = create.findViewById(R.id.recyclerView);
        row(rows, create.getString(R.string.rce_company_organization)).itemView.performClick();
        row(rows, "Engineering").itemView.findViewById(R.id.nextLevelTextView).performClick();
        row(rows, "Li Na").itemView.performClick();
        create.findViewById(R.id.confirmButton).performClick();
        await(create::isFinishing);
        Intent chat = shadowOf(create).getNextStartedActivity();
        // Started intents without data are skipped. The chat is the first started intent that
        // carries a conversation URI.
        while (chat != null && chat.getData() == null) {
            chat = shadowOf(create).getNextStartedActivity();
        }
        assertTrue(chat.getData().toString(), chat.getData().toString().contains("conversation/private?targetId=u2"));
    }
}
