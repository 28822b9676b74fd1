package cn.rongcloud.rce.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import standin.server.StubServer;

/** The chat screens' tests start from a user logged in to the stand-in server and connected to its IM relay. */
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

    /** Another user sends a text to a private chat through the IM relay, as that user's IM client does. */
    public static void peerSendsText(StubServer server, String fromUserId, String toUserId, String text) throws Exception {
        String content = Base64.getEncoder().encodeToString(("{\"content\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        String body = "{\"token\":\"" + server.state().imToken(fromUserId) + "\",\"conversationType\":1,\"targetId\":\"" + toUserId
                + "\",\"objectName\":\"RC:TxtMsg\",\"content\":\"" + content + "\",\"messageUId\":\"" + System.nanoTime() + "\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/im/send").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        connection.disconnect();
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
