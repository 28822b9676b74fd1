package cn.rongcloud.rce.ui.me;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import standin.server.StubServer;

/** The me, call and PIN screens' tests start from a user logged in to the stand-in server and connected to its IM relay. */
public final class LoggedIn {
    private LoggedIn() {
    }

    public static StubServer as(String account) throws Exception {
        StubServer server = StubServer.start(0);
        TaskManager.init(RuntimeEnvironment.getApplication(), new EABConfig.Builder()
                .setAppKey("appKey").setAppServer(server.baseUrl()).setNaviServer(server.baseUrl()).build(), null);
        final boolean[] connected = {false};
        AuthTask.getInstance().addLoginStateObserver(new AuthTask.LoginStateObserver() {
            public void onLoginFailure(RceErrorCode errorCode, LoginInfo loginInfo) {
            }

            public void onLoginSuccess() {
            }

            public void onInactive() {
            }

            public void onReLogin(ITask.ReLoginType reason) {
            }

            public void onConnectSuccess() {
                connected[0] = true;
            }
        });
        AuthTask.getInstance().login(account, "pass1234", LoginStatus.LOGIN_STATUS.online);
        for (int i = 0; i < 500 && !connected[0]; i++) {
            idle();
        }
        return server;
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
