/*
 * Checks that, with the device manufacturer reported as samsung, a push after a badge count of 2
 * sends the badge broadcast with a count of 3 and the app's package name.
 */
package cn.rongcloud.rce.badge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BadgeHandlerTest {

    @Test
    public void eachPushRaisesTheSamsungLauncherBadgeByOne() {
        Context app = RuntimeEnvironment.getApplication();
        // The manufacturer is set before BadgeHandler.init runs, so anything init reads from Build
        // already says samsung.
        ShadowBuild.setManufacturer("samsung");
        BadgeHandler.init(app);
        BadgeHandler.getInstance().updateBadgeCount(2);
        BadgeHandler.getInstance().updatePushMessageCount();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so any broadcast sent earlier by updateBadgeCount(2)
        // is ignored. The expected count of 3 is 2 plus the one push.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        assertEquals(3, last.getIntExtra("badge_count", 0));
        assertEquals(app.getPackageName(), last.getStringExtra("badge_count_package_name"));
    }
}
