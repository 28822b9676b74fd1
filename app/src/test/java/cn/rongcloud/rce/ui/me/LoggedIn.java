package cn.rongcloud.rce.ui.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.ui.RceActivity;

/** The me, call, PIN and work screens' tests: a logged-in user goes from the main screen's tabs to a screen. */
public abstract class LoggedIn extends WithStandInServer {
    /** The main screen, as the log-in screen opens it, after a tap on one of its tabs. */
    protected static RceActivity mainScreenTab(int tabId) {
        RceActivity main = Robolectric.buildActivity(RceActivity.class).setup().get();
        main.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the view on a screen; gives the screen that it opens. */
    protected static <T extends Activity> T tap(Activity on, int viewId, Class<T> screen) {
        on.findViewById(viewId).performClick();
        return Robolectric.buildActivity(screen, shadowOf(on).getNextStartedActivity()).setup().get();
    }
}
