package cn.rongcloud.rce.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CrumbView;
import io.rong.imlib.model.UserInfo;

/** The contacts tab: its entries and star contacts (one removed by a long press); the same list picks a contact card to send. */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest extends ContactsTestSupport {

    private void star(String userId) throws InterruptedException {
        final boolean[] done = new boolean[1];
        UserTask.getInstance().addStarContact(userId, new BooleanResultCallback() {
            public void onTrueOnUiThread() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 250 && !done[0]; i++) {
            idle();
        }
    }

    @Test
    public void listsTheStarContactsAndOpensTheOrganisation() throws Exception {
        star("u3");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ContactFragment()).commitNow();
        View list = host.findViewById(android.R.id.content);

        awaitText(list, "Wang Fang");
        rowOf(awaitText(list, "组织架构")).performClick();
        Intent organisation = shadowOf(host).getNextStartedActivity();
        assertEquals(OrganizationActivity.class.getName(), organisation.getComponent().getClassName());
        ArrayList<CrumbView.CrumbNode> path = organisation.getParcelableArrayListExtra(Const.CRUMB_DATA);
        assertEquals("Scal", path.get(0).name);
    }

    @Test
    public void removesAStarContactByLongPress() throws Exception {
        star("u3");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ContactFragment()).commitNow();
        View list = host.findViewById(android.R.id.content);

        rowOf(awaitText(list, "Wang Fang")).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        for (int i = 0; i < 250 && !"已移除".equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
        }
        awaitText(list, "特别关注");
        assertNull(findText(list, "Wang Fang"));
    }

    @Test
    public void picksAContactCard() throws Exception {
        star("u3");
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class).setup().get();

        rowOf(awaitText(picker.findViewById(android.R.id.content), "Wang Fang")).performClick();
        UserInfo card = shadowOf(picker).getResultIntent().getParcelableExtra(Const.CONTACT);
        assertEquals("u3", card.getUserId());
        assertEquals("Wang Fang", card.getName());
    }
}
