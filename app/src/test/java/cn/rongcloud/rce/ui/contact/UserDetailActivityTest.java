/*
 * Drives the user detail screen for user u2 under Robolectric. It grants the call permission,
 * waits until the loaded name and phone number appear, then clicks the phone row, the portrait and
 * the chat button in turn, checking the intent each click starts. The queue of started activities
 * is emptied first, so each later getNextStartedActivity call returns the intent caused by the
 * click just made.
 */
package cn.rongcloud.rce.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

/** A person's detail: phone, big portrait and a chat from the stand-in server's staff data. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest extends ContactsTestSupport {

    @Test
    public void callsOpensThePortraitAndStartsAChat() throws Exception {
        // Granted before setup so the phone click below can be checked against an ACTION_CALL
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
                .putExtra(Const.USER_ID, "u2");
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        View root = activity.findViewById(android.R.id.content);

        awaitText(root, "Li Na");
        // The body is empty because each call pops one started intent, so the loop ends with the
        // queue empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the screen started on its own (the permission request) is not the job's
        }
        awaitText(root, "13800000002");
        activity.findViewById(R.id.liv_cellphone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        activity.findViewById(R.id.img_user_portrait).performClick();
        assertEquals(UserBigPortraitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_text_chat_contacts).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        // The chat is started through a URI whose targetId query parameter carries the user id,
        // and the detail screen finishes after starting it.
        assertEquals("u2", chat.getData().getQueryParameter("targetId"));
        assertTrue(activity.isFinishing());
    }
}
