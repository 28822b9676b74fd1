/*
 * These tests open a contact's settings from UserDetailActivity for u3 and check the results both
 * on screen and on the server. settings and aliasScreen build each next screen from the intent the
 * previous one started. starCount asks UserTask for the starred list and waits for the answer, and
 * tapSwitch polls it until a count is reached. The starring test ends by unstarring, so the
 * starred list is left as it was.
 */
package cn.rongcloud.rce.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.contact.ContactsTestSupport;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;

/** A contact's settings (from the contact's detail screen): star and unstar, and an alias (an empty one refused), saved on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SetUserProfileActivityTest extends ContactsTestSupport {
    /**
     * The last starred list fetched by starCount. Tests read it directly after tapSwitch.
     */
    private List<StaffInfo> stars;

    private int starCount() throws InterruptedException {
        // Cleared first so the wait below ends only on this call's answer and not on an older
        // list.
        stars = null;
        UserTask.getInstance().getStarContactList(new SimpleResultCallback<List<StaffInfo>>() {
            public void onSuccessOnUiThread(List<StaffInfo> result) {
                stars = result;
            }
        });
        await(() -> stars != null);
        return stars.size();
    }

    /** Wang Fang's detail screen, then its title bar's option: her settings. */
    private static SetUserProfileActivity settings() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra(Const.USER_ID, "u3");
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        // The option button shows only once the detail has loaded.
        await(() -> detail.findViewById(R.id.imgbtn_nav_option).isShown());
        detail.findViewById(R.id.imgbtn_nav_option).performClick();
        return opened(detail, SetUserProfileActivity.class);
    }

    /** The settings' alias row. */
    private static SetAliasActivity aliasScreen() throws InterruptedException {
        SetUserProfileActivity settings = settings();
        settings.findViewById(R.id.liv_alias_name).performClick();
        return opened(settings, SetAliasActivity.class);
    }

    private void tapSwitch(Activity activity, int expectedStars) throws InterruptedException {
        activity.findViewById(R.id.switch_button).performClick();
        // The count is polled up to 100 times, 20 ms apart, with each poll making a fresh fetch.
        // The assert after the loop makes a stale count fail the test.
        for (int i = 0; i < 100 && starCount() != expectedStars; i++) {
            Thread.sleep(20);
        }
        assertEquals(expectedStars, starCount());
    }

    @Test
    public void starsAndUnstarsAContact() throws Exception {
        SetUserProfileActivity activity = settings();
        // The switch becomes clickable after the settings load. Tapping earlier could act on an
        // unloaded state.
        await(activity.findViewById(R.id.switch_button)::isClickable);

        tapSwitch(activity, 1);
        assertEquals("u3", stars.get(0).getUserId());
        activity.onBackPressed();
        // Going back returns a result that flags the starred list as changed.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(Const.FAV_CONTACT_CHANGED, false));

        SetUserProfileActivity again = settings();
        await(again.findViewById(R.id.switch_button)::isClickable);
        // A second settings screen shows the star, and tapping again brings the count back to 0.
        tapSwitch(again, 0);
    }

    @Test
    public void refusesAnEmptyAlias() throws Exception {
        SetAliasActivity activity = aliasScreen();

        ((ClearWriteEditText) activity.findViewById(R.id.setAlias)).setText("  ");
        activity.findViewById(R.id.tv_custom_nav_option).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.rce_alias_is_null), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savesAnAlias() throws Exception {
        SetAliasActivity activity = aliasScreen();

        ((ClearWriteEditText) activity.findViewById(R.id.setAlias)).setText("Fang (QA)");
        activity.findViewById(R.id.tv_custom_nav_option).performClick();
        await(activity::isFinishing);
        // The alias is returned in the result intent and also stored for u3, which a fresh
        // getStaffInfo reads back.
        assertEquals("Fang (QA)", shadowOf(activity).getResultIntent().getStringExtra(Const.ALIAS));
        final StaffInfo[] staff = new StaffInfo[1];
        UserTask.getInstance().getStaffInfo("u3", new SimpleResultCallback<StaffInfo>() {
            public void onSuccessOnUiThread(StaffInfo result) {
                staff[0] = result;
            }
        });
        await(() -> staff[0] != null);
        assertEquals("Fang (QA)", staff[0].getAlias());
    }
}
