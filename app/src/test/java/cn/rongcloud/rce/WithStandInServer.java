package cn.rongcloud.rce;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.model.LoginStatus;
import io.rong.imlib.RongIMClient;
import standin.server.StubServer;

/**
 * Starts the stand-in server before the program (RceApp) starts, and points the program's server
 * settings at it, as the README's start does.
 */
public abstract class WithStandInServer {
    /** The app's server settings (res/values/settings_*.xml, utils/UrlConstant.kt): all of them at the started server. */
    private static final String[] SETTINGS = {"rce_api_server", "rce_navigation_server", "rce_file_server",
            "rce_group_server", "ice_base_url"};
    protected static StubServer server;
    private static final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, 0);
        System.setProperty(SETTINGS[0], server.baseUrl());
        System.setProperty(SETTINGS[1], server.baseUrl());
        System.setProperty(SETTINGS[2], "https://127.0.0.1:" + server.httpsPort());
        System.setProperty(SETTINGS[3], server.baseUrl() + "/");
        System.setProperty(SETTINGS[4], server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    /** The IM client outlives a test: its user is logged out, so that what its relay still brings reaches no later test's program before that one's log-in. */
    @After
    public void logOutOfTheRelay() {
        RongIMClient.getInstance().logout();
    }

    /** Logs in as a seed user (password pass1234), as the log-in screen does, and waits for the IM connection. */
    protected static void logInAs(String account) throws InterruptedException {
        RongIMClient.getInstance().logout();
        AuthTask.getInstance().login(account, "pass1234", LoginStatus.LOGIN_STATUS.online);
        await(() -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
    }

    /** What another user does meanwhile, straight at the stand-in server: the answer ({code (10000: done), result}) of method path with a JSON body (none when null). */
    public static JsonObject asUser(String userId, String method, String path, String json) {
        try {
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
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A list's row whose title (rce_title) is the given one, once the list holds it, bound as the list binds it. */
    protected static RecyclerView.ViewHolder row(final RecyclerView rows, final String title) throws Exception {
        final RecyclerView.ViewHolder[] found = {null};
        await(() -> {
            RecyclerView.Adapter adapter = rows.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(i));
                adapter.onBindViewHolder(holder, i);
                TextView text = holder.itemView.findViewById(R.id.rce_title);
                if (text != null && title.equals(text.getText().toString())) {
                    found[0] = holder;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds (30 s at most). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The verification code that the stand-in server "texts" (prints) to a phone number. */
    protected static String smsCodeTo(String phone, Runnable send) throws InterruptedException {
        PrintStream out = System.out;
        serverOutput.reset();
        System.setOut(new PrintStream(serverOutput, true));
        try {
            send.run();
            Pattern sms = Pattern.compile("SMS to " + Pattern.quote(phone) + ": verification code (\\d+)");
            Matcher[] found = new Matcher[1];
            await(() -> (found[0] = sms.matcher(serverOutput.toString())).find());
            return found[0].group(1);
        } finally {
            System.setOut(out);
        }
    }
}
