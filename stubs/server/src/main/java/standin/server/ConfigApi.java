// Stand-in server (stubs/server): feature configuration (/configuration/all, fetched before log-in), server version
// (/misc/version) and the app's published versions (/appversion, /appversion/all), all from seed.json.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigApi implements StubServer.BackEnd {
    private static final long CONFIG_LIFETIME_MS = 24L * 3600 * 1000;

    @Override
    public void install(StubServer server) {
        JsonObject seed = server.state().seed;
        String version = String.valueOf(System.currentTimeMillis());
        server.route("GET", "/configuration/all", call -> {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("expire", System.currentTimeMillis() + CONFIG_LIFETIME_MS);
            config.put("version", version);
            config.put("features", seed.get("features"));
            return Reply.ok(config);
        });
        server.route("GET", "/misc/version", call -> Reply.ok(seed.get("server_info")));
        // the app asks with its version code; an update is the newest android version above it, else 10007 (not modified)
        server.route("GET", "/appversion", call -> {
            long current = call.queryLong("version_code", 0);
            JsonObject newest = null;
            for (JsonObject v : versions(call, "android")) {
                if (v.get("version_code").getAsLong() > current
                        && (newest == null || v.get("version_code").getAsLong() > newest.get("version_code").getAsLong())) {
                    newest = v;
                }
            }
            if (newest == null) throw new Fail(10007, "not modified");
            return Reply.ok(newest);
        });
        server.route("GET", "/appversion/all", call -> {
            Map<String, Object> all = new LinkedHashMap<>();
            String platforms = call.query("platforms") == null ? "android" : call.query("platforms");
            for (String platform : platforms.split(",")) all.put(platform, versions(call, platform));
            return Reply.ok(all);
        });
    }

    private static List<JsonObject> versions(Call call, String platform) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : call.state().seedArray("app_versions")) {
            JsonObject v = e.getAsJsonObject();
            if (platform.equals(v.get("platform").getAsString())) out.add(v);
        }
        return out;
    }
}
