package org.sytavik.wbpalmstar.plugin.uexim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.PluginExample;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;
import standin.server.StubServer;

/**
 * Test helper: one prosody per test run (stubs/prosody/start.sh, config and data under target/), the part of Android
 * that starts and binds ChatService, a second client as the other account, and waiting for a callback to script.
 */
final class ImTestHelper {

    private ImTestHelper() {
    }

    /** Starts prosody once (its port is kept in a system property) and returns the port. */
    static synchronized int prosodyPort() throws Exception {
        String known = System.getProperty("uexim.prosody.port");
        if (known != null) {
            return Integer.parseInt(known);
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final File dir = new File("target/prosody-" + port).getAbsoluteFile();
        Process start = new ProcessBuilder("bash", "../stubs/prosody/start.sh", dir.getPath(), String.valueOf(port),
                "alice:alice", "bob:bob", "carol:carol", "dave:dave").inheritIO().start();
        if (start.waitFor() != 0) {
            throw new IllegalStateException("prosody did not start");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("bash", "-c", "kill $(cat '" + dir + "/prosody.pid')").start().waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.setProperty("uexim.prosody.port", String.valueOf(port));
        return port;
    }

    /**
     * The engine's window with uexIM pointed at the test prosody and the test class's stand-in server (and no
     * connection left from an earlier test).
     */
    static LoadingActivity window(StubServer http) throws Exception {
        IMTool.closeConnection();
        LoadingActivity window = PluginExample.start();
        PluginExample.call(window, "uexIM", "setServerConfig", 0,
                "{\"ip\":\"127.0.0.1\",\"port\":\"" + prosodyPort() + "\",\"serName\":\"localhost\"}");
        PluginExample.call(window, "uexIM", "initimParam", 0,
                "{\"imIP\":\"127.0.0.1\",\"imPort\":\"" + http.port() + "\"}");
        return window;
    }

    /**
     * Page script's uexIM.login, with what Android does around it: ChatService is created, bound and started.
     * Returns the uexIM.cbLogin callback.
     */
    static String login(LoadingActivity window, String imId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
                service.get().onBind(new Intent()));
        PluginExample.call(window, "uexIM", "login", 100,
                "{\"imId\":\"" + imId + "\",\"imPassword\":\"" + imId + "\"}");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return await(window, "uexIM.cbLogin");
    }

    private static final java.util.Map<LoadingActivity, Integer> AWAITED = new java.util.WeakHashMap<>();

    /**
     * Waits (running the main looper) until a callback to script that came after the one awaited last contains text;
     * returns that script.
     */
    static String await(LoadingActivity window, String text) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        int from = AWAITED.getOrDefault(window, 0);
        while (System.currentTimeMillis() < end) {
            List<String> scripts = window.getBrowserView().getScripts();
            for (int i = from; i < scripts.size(); i++) {
                if (scripts.get(i).contains(text)) {
                    AWAITED.put(window, i + 1);
                    return scripts.get(i);
                }
            }
            PluginExample.runLooper(100);
        }
        throw new AssertionError("no callback with " + text + " in " + window.getBrowserView().getScripts());
    }

    /** Waits (running the main looper) until the condition holds, at most 10 s; tells whether it does. */
    static boolean until(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            PluginExample.runLooper(100);
        }
        return condition.getAsBoolean();
    }

    /** Another account's own client, logged in to the test prosody. */
    static XMPPConnection otherClient(String imId) throws Exception {
        XMPPConnection connection = new XMPPConnection(new org.jivesoftware.smack.ConnectionConfiguration(
                "127.0.0.1", prosodyPort(), "localhost"));
        connection.connect();
        connection.login(imId, imId, "other");
        return connection;
    }
}
