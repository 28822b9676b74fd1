/*
 * Walks the organisation screens from the contacts tab and reads the started intents to check the
 * breadcrumb path each level passes on. A department is opened from the intent the company level
 * started, and a member's row is checked for its detail intent. The breadcrumb's company piece
 * then sends an intent back up, which is delivered to the same screen through newIntent. A second
 * test opens the screen with no path and checks that back finishes it.
 */
package cn.rongcloud.rce.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CrumbView;

/** Browsing the organisation from the contacts tab: company, a department, a member's detail, and back up by the breadcrumb. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationActivityTest extends ContactsTestSupport {

    @Test
    public void walksFromTheCompanyToADepartmentAndOpensAMember() throws Exception {
        RceActivity main = contactsTab();
        rowOf(awaitText(main.findViewById(R.id.fl_main_content), "组织架构")).performClick();
        OrganizationActivity top = opened(main, OrganizationActivity.class);

        rowOf(awaitText(top.findViewById(R.id.rv_organization), "Engineering")).performClick();
        // The path holds every level from the top down, so a department one level in carries two
        // nodes: the company, then the department.
        Intent next = shadowOf(top).getNextStartedActivity();
        ArrayList<CrumbView.CrumbNode> path = next.getParcelableArrayListExtra(Const.CRUMB_DATA);
        assertEquals(2, path.size());
        assertEquals("d2", path.get(1).id);

        // The controller is kept so that a later intent can be delivered to this same instance.
        ActivityController<OrganizationActivity> controller = Robolectric.buildActivity(OrganizationActivity.class, next).setup();
        OrganizationActivity department = controller.get();
        // The department's name in the breadcrumb shows the screen has read the two-node path.
        awaitText(department.findViewById(R.id.crumb_view), "Engineering");
        rowOf(awaitText(department.findViewById(R.id.rv_organization), "Li Na")).performClick();
        Intent detail = shadowOf(department).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("u2", detail.getStringExtra(Const.USER_ID));

        // the breadcrumb's company piece leads back up; the screen (single top) shows that level again
        awaitText(department.findViewById(R.id.crumb_view), "Scal").performClick();
        Intent up = shadowOf(department).getNextStartedActivity();
        assertEquals(1, up.<CrumbView.CrumbNode>getParcelableArrayListExtra(Const.CRUMB_DATA).size());
        // newIntent mimics a single-top relaunch: the existing screen receives the one-node path
        // and redraws the company level instead of a new screen being built.
        controller.newIntent(up);
        // A company-level department appearing again confirms the screen went back to the top
        // level.
        awaitText(department.findViewById(R.id.rv_organization), "Management");
    }

    @Test
    public void leavesByBackWhenOpenedWithoutAPath() throws Exception {
        // No intent is given, so there is no crumb data extra.
        OrganizationActivity organisation = Robolectric.buildActivity(OrganizationActivity.class).setup().get();

        // Back with no path to step up through finishes the screen.
        organisation.onBackPressed();
        assertTrue(organisation.isFinishing());
    }
}
