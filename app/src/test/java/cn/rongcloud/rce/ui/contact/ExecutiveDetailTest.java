/*
 * Opens u1's detail directly while logged in as another account. The test then checks three
 * things: the mobile row shows only asterisks, tapping that row starts nothing, and the chat
 * buttons are gone. CALL_PHONE is granted first, so a missing permission cannot be the reason no
 * call starts.
 */
package cn.rongcloud.rce.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.utils.Const;

/** An executive's detail seen by staff who are neither executives nor friends: masked mobile, no chat. */
@RunWith(RobolectricTestRunner.class)
public class ExecutiveDetailTest extends ContactsTestSupport {

    @Override
    protected String account() {
        // Overrides the default account, so the inherited @Before login uses this one and u1 is
        // seen from another account.
        return "lina";
    }

    @Test
    public void hidesTheExecutivesMobileAndChat() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra(Const.USER_ID, "u1");
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();

        awaitText(activity.findViewById(android.R.id.content), "***********");
        // Drains every recorded start, so the tap below is judged against an empty queue.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screen's own permission request
        }
        activity.findViewById(R.id.liv_cellphone).performClick();
        // Null means the tap started nothing at all, neither a dialer nor a permission request.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_chat_button_group).getVisibility());
    }
}
