package cn.rongcloud.rce.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CrumbView;

/** Browsing the organisation: company, a department, a member's detail. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationActivityTest extends ContactsTestSupport {

    @Test
    public void walksFromTheCompanyToADepartmentAndOpensAMember() throws Exception {
        ArrayList<CrumbView.CrumbNode> company = new ArrayList<>();
        company.add(new CrumbView.CrumbNode("Scal", ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationActivity.class)
                .putParcelableArrayListExtra(Const.CRUMB_DATA, company);
        OrganizationActivity top = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();

        rowOf(awaitText(top.findViewById(R.id.rv_organization), "Engineering")).performClick();
        Intent next = shadowOf(top).getNextStartedActivity();
        ArrayList<CrumbView.CrumbNode> path = next.getParcelableArrayListExtra(Const.CRUMB_DATA);
        assertEquals(2, path.size());
        assertEquals("d2", path.get(1).id);

        OrganizationActivity department = Robolectric.buildActivity(OrganizationActivity.class, next).setup().get();
        awaitText(department.findViewById(R.id.crumb_view), "Engineering");
        rowOf(awaitText(department.findViewById(R.id.rv_organization), "Li Na")).performClick();
        Intent detail = shadowOf(department).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("u2", detail.getStringExtra(Const.USER_ID));
    }
}
