// Stand-in server (stubs/server): the EMM and MDM back end under /emm/ and /mdm/ (log-in, log-out, register, password, SSO, user and device
// binding, login properties, grid list, verification image, CA certificate, start report (with an erase order the state holds),
// JWT check, event and error reports, the IP location the start report asks for; MDM enrolment, verification code, memory
// restriction, fence events, traffic and location reports), seeded
// from emm.json. Requests carry their JSON in the form field "data"; answers are {code: 0, msg, data} or {code: 1, msg}, or
// {status: ok|fail, info} for the calls whose answer the plug-in hands on as it is (log-out, validations, other info).
// The real server also commands devices; this one only answers the calls the plug-ins make, from its own state.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class EmmApi implements StubServer.BackEnd {

    private final JsonObject seed;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> boundUsers = new HashMap<>();
    private final Map<String, String> bindCodes = new HashMap<>();
    private final Map<String, JsonObject> otherInfo = new HashMap<>();
    private Map<String, String> verifyCodes;
    private final java.util.Set<String> enrolled = new java.util.HashSet<>();
    private final java.util.Set<String> verified = new java.util.HashSet<>();
    /** What the devices reported: start reports, events and errors, MDM reports, in order (the server state's part). */
    public static class Reports {
        public final List<JsonObject> all = new ArrayList<>();
    }

    private Reports reports;

    /** The codes of the verification images given out, by the soft token they went to (the server state's part). */
    public static class VerifyCodes {
        public final Map<String, String> bySoftToken = new HashMap<>();
    }

    /** The administrator's orders: the app ids whose data is erased at their next start report (the server state's part). */
    public static class Orders {
        public final java.util.Set<String> eraseData = new java.util.HashSet<>();
    }

    private Orders orders;

    /**
     * The MDM command queue (the server state's part): the command plists that the administrator queued for each device
     * (by its UDID), handed out in order, one with each status report or acknowledgement of the device; and every
     * message that the devices sent (status reports, acknowledgements, check-ins), in order.
     */
    public static class Commands {
        public final Map<String, java.util.Deque<String>> queued = new HashMap<>();
        public final List<Map<String, Object>> received = new ArrayList<>();

        public synchronized void queue(String udid, String plist) {
            queued.computeIfAbsent(udid, k -> new java.util.ArrayDeque<>()).add(plist);
        }

        /** Records the device's message; a check-in gets no answer, else the device's next command, if any. */
        @SuppressWarnings("unchecked")
        synchronized Reply exchange(byte[] plist) throws Exception {
            Map<String, Object> message = (Map<String, Object>) com.dd.plist.PropertyListParser.parse(plist).toJavaObject();
            received.add(message);
            java.util.Deque<String> next = queued.get(String.valueOf(message.get("UDID")));
            boolean answers = !message.containsKey("MessageType") && next != null && !next.isEmpty();
            return Reply.bytes("application/xml", answers ? next.poll().getBytes(StandardCharsets.UTF_8) : new byte[0]);
        }
    }

    private Commands commands;

    public EmmApi() {
        try (InputStream in = EmmApi.class.getResourceAsStream("/emm.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("emm.json", e);
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("loginName").getAsString(), user.getAsJsonObject());
        }
    }

    @Override
    public void install(StubServer server) {
        reports = server.state().part(Reports.class, Reports::new);
        verifyCodes = server.state().part(VerifyCodes.class, VerifyCodes::new).bySoftToken;
        orders = server.state().part(Orders.class, Orders::new);
        server.route("POST", "/emm/login", call -> login(data(call), null));
        server.route("POST", "/grid/*/emm/login", call -> login(data(call), call.arg(0)));
        server.route("POST", "/emm/logout", call -> logout(data(call)));
        server.route("POST", "/grid/*/emm/logout", call -> logout(data(call)));
        server.route("POST", "/emm/regist", call -> regist(data(call)));
        server.route("POST", "/emm/changePassword", call -> changePassword(data(call)));
        server.route("POST", "/emm/ssoLogin", call -> ssoLogin(data(call)));
        server.route("POST", "/emm/bindUserRelation", call -> bindUserRelation(data(call)));
        server.route("POST", "/emm/releaseUserRelation", call -> releaseUserRelation(data(call)));
        server.route("POST", "/emm/validateBindCode", call -> validate(bindCodes, call.query("softToken"), data(call), "bindCode"));
        server.route("POST", "/emm/validateCode", call -> validate(verifyCodes, call.query("softToken"), data(call), "code"));
        server.route("POST", "/emm/boundOtherInfo", call -> boundOtherInfo(call.query("softToken"), data(call)));
        server.route("POST", "/emm/loginProperty", call -> ok(seed.get("loginProperty")));
        server.route("POST", "/grid/*/emm/loginProperty", call -> ok(seed.get("loginProperty")));
        server.route("GET", "/emm/gridList", call -> gridList(call));
        server.route("POST", "/emm/verificationImage", call -> verificationImage(data(call)));
        server.route("POST", "/emm/startReport", call -> startReport(call, data(call)));
        server.route("POST", "/grid/*/emm/startReport", call -> startReport(call, data(call)));
        server.route("GET", "/emm/package/*", call -> Reply.bytes("application/vnd.android.package-archive",
                ("package " + call.arg(0)).getBytes(StandardCharsets.UTF_8)));
        server.route("POST", "/emm/queryCert", this::queryCert);
        server.route("POST", "/emm/valitionJwtToken", call -> valitionJwtToken(call, data(call)));
        server.route("POST", "/emm/subWidgetBindDevice", call -> report("subWidgetBindDevice", data(call)));
        server.route("POST", "/emm/updateStrategy", call -> report("updateStrategy", data(call)));
        server.route("POST", "/emm/errorReport", call -> report("error", text(call)));
        server.route("POST", "/analytics/eventReport", call -> report("event", text(call)));
        server.route("POST", "/mdm/login", call -> mdmLogin(data(call)));
        server.route("POST", "/mdm/checkIsNeedVerifyCode", call -> ok(verified.contains(device(data(call))) ? "0" : "1"));
        server.route("POST", "/mdm/checkVerifyCode", call -> checkVerifyCode(data(call)));
        server.route("POST", "/mdm/isRestrictMEM", call -> ok(restricted(data(call)) ? "1" : "0"));
        server.route("POST", "/mdm/eventFence", call -> mdmReport("eventFence", data(call)));
        server.route("POST", "/mdm/reportNetworkTraffic", call -> mdmReport("networkTraffic", data(call)));
        server.route("POST", "/mdm/reportLocation", call -> mdmReport("location", data(call)));
        server.route("POST", "/mdm/deviceAdminStatus", call -> mdmReport("deviceAdmin", data(call)));
        commands = server.state().part(Commands.class, Commands::new);
        server.route("PUT", "/mdm/server", call -> commands.exchange(call.raw));
        server.route("GET", "/iplocation/getIpInfo2.php", call -> {
            JsonObject where = new JsonObject();
            where.addProperty("country", "China");
            where.addProperty("region", "Sichuan");
            where.addProperty("city", "Chengdu");
            JsonObject answer = new JsonObject();
            answer.add("data", where);
            return Reply.json(answer);
        });
    }

    static Reply ok(Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", 0);
        envelope.put("msg", "ok");
        envelope.put("data", data);
        return Reply.json(envelope);
    }

    static Reply fail(String msg) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", 1);
        envelope.put("msg", msg);
        return Reply.json(envelope);
    }

    /** The request's JSON: the form field "data" (its other fields beside it). */
    static JsonObject data(Call call) throws IOException {
        JsonObject data = new JsonObject();
        String body = new String(call.raw, StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.equals("data")) {
                JsonElement json = JsonParser.parseString(value);
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) data.add(e.getKey(), e.getValue());
                }
            } else {
                data.addProperty(key, value);
            }
        }
        return data;
    }

    static JsonObject text(Call call) {
        JsonObject data = new JsonObject();
        data.addProperty("text", new String(call.raw, StandardCharsets.UTF_8));
        return data;
    }

    static String str(JsonObject data, String name) {
        JsonElement e = data.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private synchronized JsonObject session(String loginName, String appId) {
        JsonObject user = users.get(loginName);
        String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, loginName);
        JsonObject info = new JsonObject();
        info.addProperty("accessToken", token);
        info.addProperty("domainId", str(user, "domainId"));
        info.addProperty("userId", str(user, "userId"));
        info.addProperty("loginName", loginName);
        info.addProperty("name", str(user, "name"));
        info.addProperty("appId", appId);
        return info;
    }

    private synchronized Reply login(JsonObject data, String grid) {
        JsonObject user = users.get(str(data, "loginName"));
        if (user == null || !str(user, "password").equals(str(data, "password"))) {
            return fail("wrong login name or password");
        }
        JsonObject info = session(str(data, "loginName"), str(data, "appId"));
        if (grid != null) info.addProperty("grid", grid);
        return ok(info);
    }

    /** Log-out answers in the plug-in's own form {status, info}, as the validations do. */
    private synchronized Reply logout(JsonObject data) {
        boolean known = accessTokens.remove(str(data, "accessToken")) != null;
        return status(known, known ? "logged out" : "not logged in");
    }

    static Reply status(boolean ok, String info) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", ok ? "ok" : "fail");
        answer.addProperty("info", info);
        return Reply.json(answer);
    }

    private synchronized Reply regist(JsonObject data) {
        String loginName = str(data, "loginName");
        if (loginName.isEmpty() || str(data, "password").isEmpty()) {
            return fail("login name and password are needed");
        }
        if (users.containsKey(loginName)) {
            return fail("the login name is taken");
        }
        JsonObject user = new JsonObject();
        user.addProperty("loginName", loginName);
        user.addProperty("password", str(data, "password"));
        user.addProperty("userId", "u" + (1000 + users.size() + 1));
        user.addProperty("domainId", "d01");
        user.addProperty("name", data.has("name") ? str(data, "name") : loginName);
        users.put(loginName, user);
        return ok(session(loginName, str(data, "appId")));
    }

    private synchronized Reply changePassword(JsonObject data) {
        String loginName = accessTokens.get(str(data, "accessToken"));
        if (loginName == null) {
            return fail("not logged in");
        }
        JsonObject user = users.get(loginName);
        if (!str(user, "password").equals(str(data, "oldPassword"))) {
            return fail("the old password is wrong");
        }
        if (str(data, "newPassword").isEmpty()) {
            return fail("the new password is empty");
        }
        user.addProperty("password", str(data, "newPassword"));
        return ok("password changed");
    }

    /** SSO: a live access token of another app of the same user gives one for this app. */
    private synchronized Reply ssoLogin(JsonObject data) {
        String loginName = accessTokens.get(str(data, "accessToken"));
        if (loginName == null) {
            return fail("no valid session to sign on with");
        }
        return ok(session(loginName, str(data, "appId")));
    }

    /** Binds the device (soft token) to the user whose password is given; answers a session and the bind code. */
    private synchronized Reply bindUserRelation(JsonObject data) {
        JsonObject user = users.get(str(data, "loginName"));
        if (user == null || !str(user, "password").equals(str(data, "password"))) {
            return fail("wrong login name or password");
        }
        String softToken = str(data, "softToken");
        boundUsers.put(softToken, str(data, "loginName"));
        String code = String.valueOf(100000 + Math.abs(softToken.hashCode() % 900000));
        bindCodes.put(softToken, code);
        JsonObject info = session(str(data, "loginName"), str(data, "appId"));
        info.addProperty("bindCode", code);
        return ok(info);
    }

    private synchronized Reply releaseUserRelation(JsonObject data) {
        String softToken = str(data, "softToken");
        if (boundUsers.remove(softToken) == null) {
            return fail("the device is bound to no user");
        }
        bindCodes.remove(softToken);
        return ok("released");
    }

    private synchronized Reply validate(Map<String, String> codes, String softToken, JsonObject data, String name) {
        boolean valid = softToken != null && codes.containsKey(softToken) && codes.get(softToken).equals(str(data, name));
        return status(valid, valid ? "valid" : "invalid code");
    }

    private synchronized Reply boundOtherInfo(String softToken, JsonObject data) {
        if (softToken == null || !boundUsers.containsKey(softToken)) {
            return status(false, "the device is bound to no user");
        }
        otherInfo.put(softToken, data);
        return status(true, "saved");
    }

    private Reply gridList(Call call) {
        JsonArray grids = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("grids")) {
            JsonObject grid = e.getAsJsonObject().deepCopy();
            grid.addProperty("url", call.server.baseUrl() + str(grid, "url"));
            grids.add(grid);
        }
        return ok(grids);
    }

    /** A PNG of a new four-digit code, which validateCode then accepts from this device. */
    private Reply verificationImage(JsonObject data) throws IOException {
        String code = String.valueOf(1000 + (int) (Math.random() * 9000));
        synchronized (this) {
            verifyCodes.put(str(data, "softToken"), code);
        }
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.BLACK);
        g.drawString(code, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Reply.bytes("image/png", out.toByteArray());
    }

    /**
     * The app's policy: its own where the seed has one (with the new version's package on this server), else the default;
     * an erase order for the app goes out with it once.
     */
    private synchronized Reply startReport(Call call, JsonObject data) {
        reports.all.add(data);
        if (str(data, "appId").isEmpty()) {
            return fail("no app id");
        }
        JsonObject own = seed.getAsJsonObject("startReportByApp").getAsJsonObject(str(data, "appId"));
        JsonObject policy = (own == null ? seed.getAsJsonObject("startReport") : own).deepCopy();
        if (own != null) {
            policy.addProperty("newAppUrl", call.server.baseUrl() + str(own, "newAppUrl"));
        }
        // a sub-widget that the app store holds in a newer version than the one reported: that version's package, to confirm
        JsonObject inStore = own == null ? AppStoreApi.store(call).apps.get(str(data, "appId")) : null;
        if (inStore != null && AppStoreApi.compareVersions(str(inStore, "curVersion"), str(data, "version")) > 0) {
            policy.addProperty("newAppUrl", call.server.baseUrl() + "/appstore/package/" + str(data, "appId"));
            policy.addProperty("version", str(inStore, "curVersion"));
            policy.addProperty("needConfirm", "true");
        }
        if (orders.eraseData.remove(str(data, "appId"))) {
            policy.addProperty("eraseData", "true");
        }
        return ok(policy);
    }

    /**
     * The user's CA certificate for the check code given after "?": the stand-in's own PKCS#12 file (it holds a key
     * and a certificate as a user's would); a wrong code gets none.
     */
    private Reply queryCert(Call call) throws IOException {
        String code = call.exchange.getRequestURI().getRawQuery();
        if (code == null || !code.equals(str(seed, "certCheckCode"))) {
            return Reply.status(404, "no certificate for this code");
        }
        try (InputStream in = EmmApi.class.getResourceAsStream(StubServer.KEYSTORE)) {
            return Reply.bytes("application/x-pkcs12", in.readAllBytes());
        }
    }

    private synchronized Reply valitionJwtToken(Call call, JsonObject data) {
        String loginName = accessTokens.get(str(data, "jwtToken"));
        String userId = call.exchange.getRequestHeaders().getFirst("userId");
        if (loginName == null || (userId != null && !userId.equals(str(users.get(loginName), "userId")))) {
            return fail("invalid token");
        }
        return ok(users.get(loginName).get("userId"));
    }

    private synchronized Reply report(String kind, JsonObject data) {
        data.addProperty("kind", kind);
        reports.all.add(data);
        return ok("received");
    }

    private JsonObject mdm() {
        return seed.getAsJsonObject("mdm");
    }

    static String device(JsonObject data) {
        return str(data, "deviceToken");
    }

    /** MDM enrolment of a device (by its device token) for an app; answers the KNOX licence the app is to use. */
    private synchronized Reply mdmLogin(JsonObject data) {
        if (device(data).isEmpty() || str(data, "appId").isEmpty()) {
            return fail("the device or the app is not named");
        }
        enrolled.add(device(data));
        JsonObject info = new JsonObject();
        info.addProperty("enrolled", true);
        info.add("knoxLicense", mdm().get("knoxLicense"));
        return ok(info);
    }

    private synchronized Reply checkVerifyCode(JsonObject data) {
        boolean right = str(mdm(), "verifyCode").equals(str(data, "verifyCode"));
        if (right) verified.add(device(data));
        return ok(right ? "1" : "0");
    }

    private boolean restricted(JsonObject data) {
        for (JsonElement app : mdm().getAsJsonArray("restrictedApps")) {
            if (app.getAsString().equals(str(data, "appId"))) return true;
        }
        return false;
    }

    /** A report of an enrolled device; others are refused. */
    private synchronized Reply mdmReport(String kind, JsonObject data) {
        if (!enrolled.contains(device(data))) {
            return fail("the device is not enrolled");
        }
        return report(kind, data);
    }
}
