package cn.rongcloud.rce.ui.group;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.ui.utils.Const;
import io.rong.imlib.model.Conversation;
import standin.server.StubServer;

/** The group screens' tests: the stand-in server, the data layer's start and a log-in, as the program does them. */
final class GroupScreens {
    interface Condition {
        boolean holds();
    }

    private GroupScreens() {
    }

    /** Starts the stand-in server and logs in as the given seed user (password pass1234). */
    static StubServer logIn(String account) throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("rce_group_server", server.baseUrl() + "/");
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
        await(() -> connected[0]);
        return server;
    }

    /** The detail screen of group g1 as the chat screen opens it. */
    static GroupChatDetailActivity detail() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatDetailActivity.class)
                .putExtra(Const.CONVERSATION_TYPE, Conversation.ConversationType.GROUP.getValue())
                .putExtra(Const.TARGET_ID, "g1").putExtra(Const.NAME, "Mobile Team");
        return Robolectric.buildActivity(GroupChatDetailActivity.class, intent).setup().get();
    }

    /** The next screen that the activity started (permission requests and other intents without a screen skipped). */
    static Intent nextStarted(android.app.Activity activity) throws Exception {
        final Intent[] next = {null};
        await(() -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        return next[0];
    }

    /** What another user does meanwhile, straight at the stand-in server: the answer's code (10000: done) of method path with a JSON body (none when null). */
    static int asUser(StubServer server, String userId, String method, String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Cookie", "rce_session=" + server.state().newSession(userId));
        http.setRequestProperty("Content-Type", "application/json");
        if (json != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (java.io.Reader in = new java.io.InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return com.google.gson.JsonParser.parseReader(in).getAsJsonObject().get("code").getAsInt();
        }
    }

    /** Runs the main looper until the condition holds (about five seconds at most). */
    static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
