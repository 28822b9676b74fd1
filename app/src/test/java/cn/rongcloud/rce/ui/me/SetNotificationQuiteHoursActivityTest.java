package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SettingTask;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import io.rong.imkit.notification.MessageNotificationManager;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetNotificationQuiteHoursActivityTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("zhangwei");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void switchingQuietHoursOnSetsTheDefaultSpanAndOffClearsIt() throws Exception {
        SetNotificationQuiteHoursActivity activity = Robolectric.setupActivity(SetNotificationQuiteHoursActivity.class);
        ListItemSwitchButton quietHours = (ListItemSwitchButton) activity.findViewById(R.id.lisBtn_notification_quite_hours);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_notification_quite_hours_time).getVisibility());

        quietHours.setChecked(true);
        for (int i = 0; i < 20; i++) {
            LoggedIn.idle();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_notification_quite_hours_time).getVisibility());
        assertTrue(SettingTask.getInstance().openNotificationQuietHours());
        assertEquals("22:00:00", SettingTask.getInstance().getNotificationQuiteHoursStartTime());
        assertEquals("08:00:00", SettingTask.getInstance().getNotificationQuiteHoursEndTime());
        assertEquals("22:00:00", MessageNotificationManager.getInstance().getNotificationQuietHoursStartTime());

        quietHours.setChecked(false);
        for (int i = 0; i < 20; i++) {
            LoggedIn.idle();
        }
        assertFalse(SettingTask.getInstance().openNotificationQuietHours());
    }
}
