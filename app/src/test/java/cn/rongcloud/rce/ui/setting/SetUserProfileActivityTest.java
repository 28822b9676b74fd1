package cn.rongcloud.rce.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.contact.ContactsTestSupport;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;

/** A contact's settings: star and unstar, and an alias, saved on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SetUserProfileActivityTest extends ContactsTestSupport {
    private List<StaffInfo> stars;

    private int starCount() throws InterruptedException {
        stars = null;
        UserTask.getInstance().getStarContactList(new SimpleResultCallback<List<StaffInfo>>() {
            public void onSuccessOnUiThread(List<StaffInfo> result) {
                stars = result;
            }
        });
        for (int i = 0; i < 250 && stars == null; i++) {
            idle();
        }
        return stars.size();
    }

    private void tapSwitch(Activity activity, int expectedStars) throws InterruptedException {
        activity.findViewById(R.id.switch_button).performClick();
        for (int i = 0; i < 100 && starCount() != expectedStars; i++) {
            idle();
        }
        assertEquals(expectedStars, starCount());
    }

    @Test
    public void starsAndUnstarsAContact() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetUserProfileActivity.class)
                .putExtra(Const.USER_ID, "u3");
        SetUserProfileActivity activity = Robolectric.buildActivity(SetUserProfileActivity.class, intent).setup().get();
        for (int i = 0; i < 250 && !activity.findViewById(R.id.switch_button).isClickable(); i++) {
            idle();
        }

        tapSwitch(activity, 1);
        assertEquals("u3", stars.get(0).getUserId());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(Const.FAV_CONTACT_CHANGED, false));

        SetUserProfileActivity again = Robolectric.buildActivity(SetUserProfileActivity.class, intent).setup().get();
        for (int i = 0; i < 250 && !again.findViewById(R.id.switch_button).isClickable(); i++) {
            idle();
        }
        tapSwitch(again, 0);
    }

    @Test
    public void savesAnAlias() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetAliasActivity.class)
                .putExtra(Const.USER_ID, "u3").putExtra(Const.USER_NAME, "Wang Fang");
        SetAliasActivity activity = Robolectric.buildActivity(SetAliasActivity.class, intent).setup().get();

        ((ClearWriteEditText) activity.findViewById(R.id.setAlias)).setText("Fang (QA)");
        activity.findViewById(R.id.tv_custom_nav_option).performClick();
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            idle();
        }
        assertEquals("Fang (QA)", shadowOf(activity).getResultIntent().getStringExtra(Const.ALIAS));
        final StaffInfo[] staff = new StaffInfo[1];
        UserTask.getInstance().getStaffInfo("u3", new SimpleResultCallback<StaffInfo>() {
            public void onSuccessOnUiThread(StaffInfo result) {
                staff[0] = result;
            }
        });
        for (int i = 0; i < 250 && staff[0] == null; i++) {
            idle();
        }
        assertEquals("Fang (QA)", staff[0].getAlias());
    }
}
