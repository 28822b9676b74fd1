package cn.rongcloud.rce.ui.pin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.StubServer;

/** Another user's PIN requests to the stand-in server, as that user's app sends them; gives the answer's envelope. */
final class Colleague {
    private Colleague() {
    }

    static JsonObject call(StubServer server, String userId, String method, String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Cookie", "rce_session=" + server.state().newSession(userId));
        if (json != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** Sends a notice to the receivers; gives its uid. */
    static String sends(StubServer server, String userId, String content, String... receivers) throws Exception {
        String ids = "\"" + String.join("\",\"", receivers) + "\"";
        return call(server, userId, "POST", "/pins", "{\"content\":\"" + content + "\",\"receiver_ids\":[" + ids + "]}")
                .getAsJsonObject("result").get("uid").getAsString();
    }
}
