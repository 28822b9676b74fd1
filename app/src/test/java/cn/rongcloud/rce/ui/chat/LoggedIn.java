package cn.rongcloud.rce.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import cn.rongcloud.rce.Rong;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.model.LoginStatus;
import io.rong.imlib.RongIMClient;
import standin.server.StubServer;

/** The chat screens' tests start the app as Rong.initRongCloud does, with a user logged in to the stand-in server and connected to its IM relay. */
public final class LoggedIn {
    private LoggedIn() {
    }

    public static StubServer as(String account) throws Exception {
        StubServer server = StubServer.start(0);
        // the app's start, pointed at this test's server
        Rong.initRongCloud(RuntimeEnvironment.getApplication(), "127.0.0.1", "0", "appKey", server.baseUrl(), server.baseUrl(),
                server.baseUrl(), "", "");
        // the IM client outlives a test: the user of the test before is logged out first
        RongIMClient.getInstance().logout();
        AuthTask.getInstance().login(account, "pass1234", LoginStatus.LOGIN_STATUS.online);
        for (int i = 0; i < 500 && (RongIMClient.getInstance().getCurrentUserId() == null || RongIMClient.getInstance()
                .getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED); i++) {
            idle();
        }
        return server;
    }

    /** Logs the IM client out before the server stops, so that no later test hears it lose its connection. */
    public static void out(StubServer server) {
        RongIMClient.getInstance().logout();
        server.stop();
    }

    /** Another user sends a text to a private chat through the IM relay, as that user's IM client does. */
    public static String peerSendsText(StubServer server, String fromUserId, String toUserId, String text) throws Exception {
        return peerSends(server, fromUserId, 1, toUserId, "RC:TxtMsg", "{\"content\":\"" + text + "\"}");
    }

    /** Another user sends a message (its type's name and JSON body) to a conversation (1 private, 3 group) through the IM relay; gives its UId. */
    public static String peerSends(StubServer server, String fromUserId, int conversationType, String targetId, String objectName,
                                 String json) throws Exception {
        String uid = String.valueOf(System.nanoTime());
        String content = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        String body = "{\"token\":\"" + server.state().imToken(fromUserId) + "\",\"conversationType\":" + conversationType
                + ",\"targetId\":\"" + targetId + "\",\"objectName\":\"" + objectName + "\",\"content\":\"" + content
                + "\",\"messageUId\":\"" + uid + "\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/im/send").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        connection.disconnect();
        return uid;
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
