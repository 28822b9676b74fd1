// Stand-in server (stubs/server): log-in status per user and platform (Mobile/PC/WEB) and its subscriptions
// (/presence/subscribe, /presence/unsubscribe); a change is sent to the subscribers as RCE:PresNtf.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Presence implements StubServer.BackEnd {
    private static final String[] TITLES = {AuthApi.MOBILE, AuthApi.PC, AuthApi.WEB};

    private State state;
    private final Map<String, Map<String, Object[]>> status = new HashMap<>();  // user -> title -> {value, updateDt}
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, Set<String>> subscribers = new HashMap<>();       // "target|title" -> users

    static Presence of(State state) {
        Presence p = state.part(Presence.class, Presence::new);
        p.state = state;
        return p;
    }

    @Override
    public void install(StubServer server) {
        server.route("POST", "/presence/subscribe", call -> {
            State.Staff user = call.user();
            Presence p = of(call.state());
            List<String> titles = call.list("titles");
            List<Map<String, Object>> datas = new ArrayList<>();
            for (String target : call.list("target_ids")) {
                for (String title : titles) {
                    if (!List.of(TITLES).contains(title)) throw new Fail(12000, "invalid topic");
                    p.subscribers.computeIfAbsent(target + "|" + title, k -> new HashSet<>()).add(user.id);
                    datas.add(p.entry(target, title));
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("datas", call.bool("fetch_data") ? datas : new ArrayList<>());
            result.put("duration", call.integer("duration", 0));
            return Reply.ok(result);
        });
        server.route("POST", "/presence/unsubscribe", call -> {
            State.Staff user = call.user();
            Presence p = of(call.state());
            for (String target : call.list("target_ids")) {
                for (String title : call.list("titles")) {
                    Set<String> set = p.subscribers.get(target + "|" + title);
                    if (set != null) set.remove(user.id);
                }
            }
            return Reply.ok();
        });
    }

    String device(String userId) {
        return devices.get(userId);
    }

    void login(String userId, String deviceId, String value) {
        if (deviceId != null) devices.put(userId, deviceId);
        set(userId, AuthApi.MOBILE, value);
    }

    /** Sets one platform's status and tells the subscribers (and, for PC/Web, the user's own devices). */
    void set(String userId, String title, String value) {
        status.computeIfAbsent(userId, k -> new HashMap<>()).put(title, new Object[]{value, System.currentTimeMillis()});
        Map<String, Object> entry = entry(userId, title);
        Set<String> to = new HashSet<>(subscribers.getOrDefault(userId + "|" + title, Set.of()));
        if (!AuthApi.MOBILE.equals(title)) to.add(userId);  // the user's own devices see their PC/Web log-ins
        for (String user : to) state.sendSystem(user, userId, Relay.PRIVATE, userId, "RCE:PresNtf", entry);
    }

    Map<String, Object> entry(String userId, String title) {
        Object[] s = status.getOrDefault(userId, Map.of()).getOrDefault(title, new Object[]{"offline", 0L});
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("targetId", userId);
        e.put("title", title);
        e.put("value", s[0]);
        e.put("updateDt", s[1]);
        e.put("type", 0);
        return e;
    }

    List<Map<String, Object>> statuses(String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String title : TITLES) out.add(entry(userId, title));
        return out;
    }
}
