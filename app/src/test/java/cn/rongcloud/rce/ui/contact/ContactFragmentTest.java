/*
 * Exercises the main screen's contacts tab after ContactsTestSupport has logged in. The star
 * helper first adds u3 as a star contact through UserTask and waits for the callback, so the tab
 * has a star entry to show. Each test then finds a view by its shown text, taps the row that holds
 * it through rowOf, and reads the next started intent, or the picker's result intent.
 */
package cn.rongcloud.rce.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CrumbView;
import io.rong.imlib.model.UserInfo;

/** The main screen's contacts tab: its entries and star contacts (one removed by a long press); the same list picks a contact card to send. */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest extends ContactsTestSupport {

    private void star(String userId) throws InterruptedException {
        // The flag is a one-element array so the anonymous callback can set it; only
        // onTrueOnUiThread is handled, so a failed add just leaves await to run out.
        final boolean[] done = new boolean[1];
        UserTask.getInstance().addStarContact(userId, new BooleanResultCallback() {
            public void onTrueOnUiThread() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
    }

    @Test
    public void listsTheStarContactsAndOpensTheOrganisation() throws Exception {
        star("u3");
        RceActivity main = contactsTab();
        View list = main.findViewById(R.id.fl_main_content);

        awaitText(list, "Wang Fang");
        // The tap goes to the whole row, since the row is the list item that receives clicks and
        // not the text view inside it.
        rowOf(awaitText(list, "组织架构")).performClick();
        Intent organisation = shadowOf(main).getNextStartedActivity();
        assertEquals(OrganizationActivity.class.getName(), organisation.getComponent().getClassName());
        // The breadcrumb path starts at the company level, so its first node carries the company's
        // name.
        ArrayList<CrumbView.CrumbNode> path = organisation.getParcelableArrayListExtra(Const.CRUMB_DATA);
        assertEquals("Scal", path.get(0).name);
    }

    @Test
    public void removesAStarContactByLongPress() throws Exception {
        star("u3");
        View list = contactsTab().findViewById(R.id.fl_main_content);

        rowOf(awaitText(list, "Wang Fang")).performLongClick();
        // Item 0 of the long-press menu is the remove action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Waiting for the toast first ensures the removal has been answered before the list is
        // checked.
        await(() -> "已移除".equals(ShadowToast.getTextOfLatestToast()));
        // Awaiting the star section's header shows the list has redrawn, and after that redraw the
        // contact's row must be gone.
        awaitText(list, "特别关注");
        assertNull(findText(list, "Wang Fang"));
    }

    @Test
    public void picksAContactCard() throws Exception {
        star("u3");
        // Built with no extras, ContactListActivity works as the picker; the controller is kept so
        // the test can destroy it.
        ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
        ContactListActivity picker = controller.get();

        rowOf(awaitText(picker.findViewById(android.R.id.content), "Wang Fang")).performClick();
        controller.destroy();  // as Android does with the finished picker: the contact lists leave picking
        // The result is read after destroy, so it checks what the picker set before it finished.
        UserInfo card = shadowOf(picker).getResultIntent().getParcelableExtra(Const.CONTACT);
        assertEquals("u3", card.getUserId());
        assertEquals("Wang Fang", card.getName());
    }
}
