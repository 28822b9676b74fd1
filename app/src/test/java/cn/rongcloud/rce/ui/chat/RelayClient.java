/*
 * Plays a second user against a StubServer over plain HTTP and JSON. logIn posts the credentials,
 * takes the token from result.token and registers it through /im/connect, and the client it
 * returns keeps the base URL and token for every later call. send posts one message with a Base64
 * body. next long-polls /im/poll, buffers everything that arrives and hands out the first message
 * of the requested type. Every call after logIn depends on that token.
 */
package cn.rongcloud.rce.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.server.StubServer;

/** Another user's IM client, straight at the stand-in server: it logs in, connects to the relay, and sends and polls there as the IM SDK does. */
public final class RelayClient {
    private final String base;
    private final String token;
    /**
     * Holds messages that were polled but not yet taken, in arrival order; next removes only the
     * message it returns.
     */
    private final List<JsonObject> received = new ArrayList<>();

    private RelayClient(String base, String token) {
        this.base = base;
        this.token = token;
    }

    public static RelayClient logIn(StubServer server, String account) throws Exception {
        // The same password is sent for every account, so only accounts seeded with that password
        // can log in this way.
        JsonObject login = post(server.baseUrl() + "/user/login", "{\"username\":\"" + account + "\",\"password\":\"pass1234\"}");
        // If the login reply has no result.token, logIn fails here with an exception instead of
        // returning a client without a token.
        String token = login.getAsJsonObject("result").get("token").getAsString();
        // The connect reply is ignored and only has to succeed, since post throws on an error
        // status.
        post(server.baseUrl() + "/im/connect", "{\"token\":\"" + token + "\"}");
        return new RelayClient(server.baseUrl(), token);
    }

    /** Sends a message (its type's name and JSON body) to a conversation (1 private, 3 group); gives its UId. */
    public String send(int conversationType, String targetId, String objectName, String json) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("conversationType", conversationType);
        body.addProperty("targetId", targetId);
        body.addProperty("objectName", objectName);
        // The JSON body travels as Base64 of its UTF-8 bytes, which is the form next decodes on
        // the receiving side.
        body.addProperty("content", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        // The UId is made on the client from nanoTime, so the caller knows it without parsing a
        // reply.
        String uid = String.valueOf(System.nanoTime());
        body.addProperty("messageUId", uid);
        post(base + "/im/send", body.toString());
        return uid;
    }

    /** The body of the next message of that type that has reached this user, within 30 s; the app runs meanwhile. */
    public JsonObject next(String objectName) throws Exception {
        // 60 rounds of a 500 ms poll make up the 30 s limit, plus whatever time idling the looper
        // takes.
        for (int i = 0; i < 60; i++) {
            for (JsonObject message : received) {
                if (objectName.equals(message.get("objectName").getAsString())) {
                    // Returning right after remove means the loop never continues over the
                    // modified list, which would throw ConcurrentModificationException.
                    received.remove(message);
                    byte[] content = Base64.getDecoder().decode(message.get("content").getAsString());
                    return JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
            // The test thread is the main thread, so idling the main looper between polls lets the
            // app under test handle its pending callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            // The token is URL-encoded because it travels in the query string.
            HttpURLConnection http = (HttpURLConnection) new URL(base + "/im/poll?timeout=500&token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
            try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
                // Each poll answers with a JSON array, and every element is buffered, including
                // types that no caller has asked for yet.
                for (JsonElement message : JsonParser.parseReader(in).getAsJsonArray()) {
                    received.add(message.getAsJsonObject());
                }
            }
        }
        // After all rounds next gives null instead of throwing, so callers must check the result.
        return null;
    }

    private static JsonObject post(String url, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        // setDoOutput lets the connection carry a request body; the JSON is written before the
        // response is read.
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on an error status, so server failures reach the
        // test as exceptions.
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
