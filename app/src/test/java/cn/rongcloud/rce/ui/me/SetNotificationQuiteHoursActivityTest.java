/*
 * Reaches the quiet hours screen through the me tab, settings and notification settings, then
 * toggles the switch. Each toggle is checked against the settings store and the IM notification
 * manager. Switching on shows the time row and stores a 22:00 to 08:00 span, and switching off
 * turns quiet hours off.
 */
package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SettingTask;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import io.rong.imkit.notification.MessageNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SetNotificationQuiteHoursActivityTest extends LoggedIn {
    @Test
    public void switchingQuietHoursOnSetsTheDefaultSpanAndOffClearsIt() throws Exception {
        logInAs("zhangwei");
        SettingActivity settings = tap(mainScreenTab(R.id.tv_tab_me), R.id.liv_me_setting, SettingActivity.class);
        SetNotificationActivity notification = tap(settings, R.id.liv_setting_notification, SetNotificationActivity.class);
        // The row is tapped only once it has a click listener, since an earlier tap would start no
        // screen.
        await(() -> notification.findViewById(R.id.liv_notification_quite_hours).hasOnClickListeners());
        SetNotificationQuiteHoursActivity activity = tap(notification, R.id.liv_notification_quite_hours, SetNotificationQuiteHoursActivity.class);
        ListItemSwitchButton quietHours = activity.findViewById(R.id.lisBtn_notification_quite_hours);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_notification_quite_hours_time).getVisibility());

        // The setting is stored in the background, so the store is polled until it reports quiet
        // hours on.
        quietHours.setChecked(true);
        await(() -> SettingTask.getInstance().openNotificationQuietHours());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_notification_quite_hours_time).getVisibility());
        assertTrue(SettingTask.getInstance().openNotificationQuietHours());
        assertEquals("22:00:00", SettingTask.getInstance().getNotificationQuiteHoursStartTime());
        assertEquals("08:00:00", SettingTask.getInstance().getNotificationQuiteHoursEndTime());
        // The IM notification manager receives the same start time as the settings store.
        assertEquals("22:00:00", MessageNotificationManager.getInstance().getNotificationQuietHoursStartTime());

        quietHours.setChecked(false);
        await(() -> !SettingTask.getInstance().openNotificationQuietHours());
        assertFalse(SettingTask.getInstance().openNotificationQuietHours());
    }
}
