/*
 * Checks caller identification for an incoming call. A PHONE_STATE broadcast to the receiver
 * starts the phone listener service. A ringing call from a colleague's number then makes the
 * service add one overlay view to the window manager, showing that colleague's name. The overlay
 * goes away when the call turns idle. The service is created and started by hand from the intent
 * the receiver started, and overlay drawing is allowed through ShadowSettings before the call
 * rings.
 */
package cn.rongcloud.rce.ui.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest extends WithStandInServer {

    @Test
    public void aRingingStaffNumberShowsTheColleaguesName() throws Exception {
        logInAs("zhangwei");
        Context app = RuntimeEnvironment.getApplication();
        new RceReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PhoneListenerService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the service is created and
        // given one start command here.
        Robolectric.buildService(PhoneListenerService.class, started).create().startCommand(0, 1);

        // Overlay drawing is allowed before the call state changes, so the service can add its
        // view when the phone rings.
        ShadowSettings.setCanDrawOverlays(true);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The view is added asynchronously, so the test waits until the shadow window manager
        // holds any view.
        await(() -> !((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().isEmpty());
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        assertEquals(1, shown.size());
        assertEquals("Li Na", ((TextView) shown.get(0).findViewById(R.id.name)).getText().toString());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "13800000002");
        // No wait is used here, so going idle must remove the overlay at once.
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
    }
}
