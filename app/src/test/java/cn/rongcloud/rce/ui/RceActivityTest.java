/*
 * Logs in through AuthTask and waits for the connection, then reruns the application's onCreate
 * and disconnects, the way a process restart would leave things. It then builds RceActivity with a
 * saved-state bundle and an initial tab index. Finally it checks that the connection comes back
 * and that the me tab and its fragment are shown.
 */
package cn.rongcloud.rce.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.ui.me.MeFragment;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/** The main screen: the tab that it is asked for, and a warm start that resumes the cached log-in. */
@RunWith(RobolectricTestRunner.class)
public class RceActivityTest extends WithStandInServer {

    @Test
    public void aWarmStartResumesTheCachedLogIn() throws Exception {
        // This first log-in leaves the cached account that the warm start is expected to resume.
        AuthTask.getInstance().login("chenjing", "pass1234", LoginStatus.LOGIN_STATUS.online);
        await(() -> RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);

        // the process starts again and Android restores the main screen on its me tab
        RceApp app = (RceApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        // Disconnecting here means the CONNECTED state awaited below has to come from the restored
        // activity and not from the first log-in.
        RongIMClient.getInstance().disconnect();
        // setup(saved) passes this non-null bundle to onCreate, as Android does when it restores
        // an activity.
        Bundle saved = new Bundle();
        saved.putInt("restored", 1);
        // The asserts below expect index 2 to select the me tab and put MeFragment in the main
        // content.
        RceActivity main = Robolectric.buildActivity(RceActivity.class,
                new android.content.Intent(app, RceActivity.class).putExtra("initialTabIndex", 2)).setup(saved).get();

        await(() -> RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED, RongIM.getInstance().getCurrentConnectionStatus());
        assertTrue(main.findViewById(R.id.tv_tab_me).isSelected());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main_content) instanceof MeFragment);
    }
}
