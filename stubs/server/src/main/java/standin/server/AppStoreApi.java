// Stand-in server (stubs/server): the app store's back end under /appstore/ (apps, categories, details, evaluations,
// versions, tiles, install and delete reports, the packages: a widget's zip, a native app's plain stand-in file), seeded
// from appstore.json. Requests carry their
// parameters as JSON in one form or query field, jsonObj; answers are {ret: 0, data} or {ret: 1, msg}. It is a store
// for an unpaid user: a priced app's package is refused unless Store.paidUser is set (only tests set it).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppStoreApi implements StubServer.BackEnd {

    /** The store's state: the catalogue, the evaluations and what each device (soft token) has installed. */
    public static class Store {
        public final Map<String, JsonObject> apps = new LinkedHashMap<>();
        final JsonArray ads;
        final List<JsonObject> evaluations = new ArrayList<>();
        final Map<String, Set<String>> installed = new HashMap<>();
        public boolean paidUser = false;

        public Store() {
            try (InputStream in = AppStoreApi.class.getResourceAsStream("/appstore.json")) {
                JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : seed.getAsJsonArray("apps")) {
                    apps.put(e.getAsJsonObject().get("appId").getAsString(), e.getAsJsonObject());
                }
                ads = seed.getAsJsonArray("ads");
                for (JsonElement e : seed.getAsJsonArray("evaluations")) evaluations.add(e.getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("appstore.json", e);
            }
        }
    }

    @Override
    public void install(StubServer server) {
        server.route("POST", "/appstore/searchList", call -> ok(call, "appList", search(call)));
        server.route("POST", "/appstore/greatAppList", call -> {
            JsonObject data = new JsonObject();
            data.add("appList", sorted(call, "starLevel"));
            data.add("advList", store(call).ads);
            return ok(data);
        });
        server.route("POST", "/appstore/rankingList", call -> ok(call, "appList", sorted(call, "downloadCnt")));
        server.route("POST", "/appstore/categoryList", call -> ok(call, "appTypeList", categories(call)));
        server.route("POST", "/appstore/installAppList", call -> ok(call, "appList", installed(call)));
        server.route("POST", "/appstore/getTiles", call -> {
            JsonArray withTiles = new JsonArray();
            for (JsonElement app : installed(call)) if (app.getAsJsonObject().has("tileList")) withTiles.add(app);
            return ok(call, "appList", withTiles);
        });
        server.route("POST", "/appstore/appDetail", call -> ok(app(call, params(call).get("appId"))));
        server.route("POST", "/appstore/getAppEvalute", call -> ok(call, "evaluteList", evaluations(call)));
        server.route("POST", "/appstore/submitAppEvalute", AppStoreApi::submitEvaluation);
        server.route("GET", "/appstore/getAppVersionInfo", call -> ok(version(app(call, params(call).get("appId")))));
        server.route("POST", "/appstore/checkUpdate", call -> {
            JsonObject p = params(call);
            JsonObject app = app(call, p.get("subAppId"));
            boolean newer = compareVersions(app.get("curVersion").getAsString(), str(p, "version")) > 0;
            return ok(newer ? version(app) : null);
        });
        server.route("POST", "/appstore/reportAppVersion", call -> {
            JsonObject p = params(call);
            app(call, p.get("appId"));
            device(call, str(p, "softToken")).add(str(p, "appId"));
            return ok(null);
        });
        server.route("POST", "/appstore/reportAppDel", call -> {
            JsonObject p = params(call);
            for (String appId : str(p, "subAppIds").split(",")) device(call, str(p, "softToken")).remove(appId.trim());
            return ok(null);
        });
        server.route("GET", "/appstore/package/*", AppStoreApi::appPackage);
    }

    static Store store(Call call) {
        return call.state().part(Store.class, Store::new);
    }

    private static Set<String> device(Call call, String softToken) {
        return store(call).installed.computeIfAbsent(softToken, k -> new LinkedHashSet<>());
    }

    /** The jsonObj field of the form body or the query, with the body's other fields beside it. */
    static JsonObject params(Call call) throws IOException {
        JsonObject params = new JsonObject();
        List<String> pairs = new ArrayList<>();
        String body = new String(call.raw, StandardCharsets.UTF_8);
        if (!body.isEmpty()) for (String pair : body.split("&")) pairs.add(pair);
        String jsonObj = call.query("jsonObj");
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.equals("jsonObj")) jsonObj = value;
            else params.addProperty(key, value);
        }
        if (jsonObj != null && !jsonObj.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(jsonObj).getAsJsonObject().entrySet()) {
                params.add(e.getKey(), e.getValue());
            }
        }
        return params;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Reply ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ret", 0);
        answer.put("data", data);
        return Reply.json(answer);
    }

    private static Reply ok(Call call, String key, JsonArray list) {
        JsonObject data = new JsonObject();
        data.add(key, list);
        return ok(data);
    }

    private static Reply refuse(String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ret", 1);
        answer.put("msg", msg);
        return Reply.json(answer);
    }

    /** An app as the client reads it, with the URL of its package on this server. */
    private static JsonObject view(Call call, JsonObject app) {
        JsonObject copy = app.deepCopy();
        if (!"Web".equals(str(app, "appCategoryName"))) {
            copy.addProperty("pkgUrl", "http://" + call.exchange.getRequestHeaders().getFirst("Host")
                    + "/appstore/package/" + str(app, "appId"));
        }
        return copy;
    }

    private static JsonObject app(Call call, JsonElement appId) {
        JsonObject app = appId == null ? null : store(call).apps.get(appId.getAsString());
        if (app == null) throw new Fail(1, "no such app");
        return view(call, app);
    }

    private static JsonArray search(Call call) throws IOException {
        JsonObject p = params(call);
        String keyWords = str(p, "keyWords").toLowerCase(Locale.ROOT);
        String appType = str(p, "appType");
        JsonArray list = new JsonArray();
        for (JsonObject app : store(call).apps.values()) {
            if (!str(app, "name").toLowerCase(Locale.ROOT).contains(keyWords)) continue;
            if (!appType.isEmpty() && !appType.equals(str(app, "category"))) continue;
            list.add(view(call, app));
        }
        return list;
    }

    private static JsonArray sorted(Call call, String key) {
        List<JsonObject> apps = new ArrayList<>(store(call).apps.values());
        apps.sort((a, b) -> Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble()));
        JsonArray list = new JsonArray();
        for (JsonObject app : apps) list.add(view(call, app));
        return list;
    }

    /** The category names, or with appType the apps of that category. */
    private static JsonArray categories(Call call) throws IOException {
        if (!str(params(call), "appType").isEmpty()) return search(call);
        Set<String> names = new LinkedHashSet<>();
        for (JsonObject app : store(call).apps.values()) names.add(str(app, "category"));
        JsonArray list = new JsonArray();
        for (String name : names) {
            JsonObject category = new JsonObject();
            category.addProperty("name", name);
            list.add(category);
        }
        return list;
    }

    private static JsonArray installed(Call call) throws IOException {
        JsonArray list = new JsonArray();
        for (String appId : device(call, str(params(call), "softToken"))) {
            list.add(view(call, store(call).apps.get(appId)));
        }
        return list;
    }

    /** An app's evaluations, newest first, each with its index as id; "down" pages on after indexId. */
    private static JsonArray evaluations(Call call) throws IOException {
        JsonObject p = params(call);
        String appId = str(p, "appId");
        int from = "down".equals(str(p, "action")) && !str(p, "indexId").isEmpty()
                ? Integer.parseInt(str(p, "indexId")) + 1 : 0;
        int pageSize = str(p, "pageSize").isEmpty() ? 10 : Integer.parseInt(str(p, "pageSize"));
        List<JsonObject> all = store(call).evaluations;
        JsonArray list = new JsonArray();
        int index = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            if (!appId.equals(str(all.get(i), "appId"))) continue;
            if (index >= from && list.size() < pageSize) {
                JsonObject evaluation = all.get(i).deepCopy();
                evaluation.addProperty("id", String.valueOf(index));
                list.add(evaluation);
            }
            index++;
        }
        return list;
    }

    private static Reply submitEvaluation(Call call) throws IOException {
        JsonObject p = params(call);
        app(call, p.get("appId"));
        if (str(p, "evaluteInfo").trim().isEmpty()) return refuse("the review is empty");
        JsonObject evaluation = new JsonObject();
        evaluation.addProperty("appId", str(p, "appId"));
        evaluation.addProperty("username", str(p, "username"));
        evaluation.addProperty("evaluteInfo", str(p, "evaluteInfo"));
        evaluation.addProperty("starLevel", str(p, "starLevel"));
        evaluation.addProperty("createdTime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        store(call).evaluations.add(evaluation);
        return ok(null);
    }

    private static JsonObject version(JsonObject app) {
        JsonObject version = new JsonObject();
        version.addProperty("appId", str(app, "appId"));
        version.addProperty("version", str(app, "curVersion"));
        version.addProperty("updateTime", str(app, "updateTime"));
        if (app.has("pkgUrl")) version.addProperty("pkgUrl", str(app, "pkgUrl"));
        return version;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /**
     * An app's package: a widget's is a zip holding the widget in a folder named by its app id (config.xml and a start
     * page); a native app's is a plain stand-in file naming its package and version (the device's installer takes it).
     */
    private static Reply appPackage(Call call) throws IOException {
        JsonObject app = store(call).apps.get(call.arg(0));
        if (app == null || "Web".equals(str(app, "appCategoryName"))) return Reply.status(404, "no package");
        if (app.has("price") && !store(call).paidUser) return Reply.status(402, "not paid for");
        if (!"AppCanWgt".equals(str(app, "appCategoryName"))) {
            return Reply.bytes("application/vnd.android.package-archive",
                    ("package " + str(app, "pkgName") + " " + str(app, "curVersion")).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String dir = str(app, "appId") + "/";
            zip.putNextEntry(new ZipEntry(dir + "config.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<widget appId=\"" + str(app, "appId") + "\" version=\""
                    + str(app, "curVersion") + "\">\n  <name>" + str(app, "name") + "</name>\n  <content src=\"index.html\"/>\n</widget>\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(dir + "index.html"));
            zip.write(("<html><body><h1>" + str(app, "name") + "</h1></body></html>\n").getBytes(StandardCharsets.UTF_8));
        }
        return Reply.bytes("application/zip", bytes.toByteArray());
    }
}
