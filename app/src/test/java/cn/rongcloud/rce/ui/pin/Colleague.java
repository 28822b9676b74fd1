package cn.rongcloud.rce.ui.pin;

import com.google.gson.JsonObject;

import cn.rongcloud.rce.WithStandInServer;
import standin.server.StubServer;

/** Another user's PIN requests to the stand-in server, as that user's app sends them; gives the answer's envelope. */
final class Colleague {
    private Colleague() {
    }

    static JsonObject call(StubServer server, String userId, String method, String path, String json) {
        return WithStandInServer.asUser(userId, method, path, json);
    }

    /** Sends a notice to the receivers; gives its uid. */
    static String sends(StubServer server, String userId, String content, String... receivers) throws Exception {
        String ids = "\"" + String.join("\",\"", receivers) + "\"";
        return call(server, userId, "POST", "/pins", "{\"content\":\"" + content + "\",\"receiver_ids\":[" + ids + "]}")
                .getAsJsonObject("result").get("uid").getAsString();
    }
}
