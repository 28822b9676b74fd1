// Stand-in server (stubs/server): staff and the user's relations to them (UserTask): /staffs/*, the diff
// /staffs/diff/{v}, portraits, mobile search, star contacts and aliases per user, robot users (/user/{id}).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StaffApi implements StubServer.BackEnd {
    static final int FAV_CONTACT_UPDATED = 2, STAFF_UPDATED = 8;

    private final Map<String, Map<String, Long>> stars = new HashMap<>();     // user -> starred staff -> when
    private final Map<String, Long> starVersion = new HashMap<>();
    private final Map<String, Map<String, Object[]>> aliases = new HashMap<>(); // user -> staff -> {alias, version}

    @Override
    public void install(StubServer server) {
        server.route("GET", "/staffs/*", call -> {
            State.Staff me = call.user();
            return Reply.ok(view(call.state().requireStaff(call.arg(0)), aliasOf(me.id, call.arg(0))));
        });
        server.route("POST", "/staffs/batch", call -> {
            State.Staff me = call.user();
            List<Object> found = new ArrayList<>();
            for (String id : call.list("ids")) {
                State.Staff s = call.state().staff.get(id);
                if (s != null) found.add(view(s, aliasOf(me.id, id)));
            }
            return Reply.ok(Map.of("data", found));
        });
        server.route("GET", "/staffs/diff/*", call -> {
            State.Staff me = call.user();
            long since = OrganizationApi.version(call.arg(0));
            List<Object> changed = new ArrayList<>();
            for (State.Staff s : call.state().staff.values()) {
                if (s.version > since && s.user_type != 1) changed.add(view(s, aliasOf(me.id, s.id)));
            }
            return Reply.ok(OrganizationApi.diff(call, changed));
        });
        server.route("PUT", "/staffs/*/portrait", call -> {
            State.Staff me = call.user();
            State.Staff s = call.state().requireStaff(call.arg(0));
            if (!s.id.equals(me.id)) throw new Fail(10001, "not permitted");
            if (call.str("portrait_url") == null || call.str("portrait_url").isEmpty()) throw new Fail(10106, "portrait url cannot be empty");
            s.portrait_url = call.str("portrait_url");
            s.portrait_big_url = call.str("portrait_big_url") == null ? s.portrait_url : call.str("portrait_big_url");
            s.version = (int) call.state().tick();
            for (State.Staff other : call.state().staff.values()) update(call.state(), other.id, STAFF_UPDATED, s.id, s.version);
            return Reply.ok(Map.of("version", s.version));
        });
        server.route("POST", "/staffs/search/mobile", call -> {
            call.user();
            String keywords = call.required("keywords");
            List<Object> found = new ArrayList<>();
            for (State.Staff s : call.state().staff.values()) {
                if (s.state != State.DELETED && !s.mobile.isEmpty() && s.mobile.contains(keywords)) found.add(FriendApi.friendView(s, 0));
            }
            return Reply.ok(found);
        });

        server.route("GET", "/userrelation/starcontacts", call -> {
            State.Staff me = call.user();
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Long> e : stars.getOrDefault(me.id, Map.of()).entrySet()) {
                JsonObject row = view(call.state().requireStaff(e.getKey()), aliasOf(me.id, e.getKey()));
                row.addProperty("create_dt", e.getValue());
                row.addProperty("update_dt", e.getValue());
                list.add(row);
            }
            return Reply.ok(Map.of("data", list, "version", starVersion.getOrDefault(me.id, 0L)));
        });
        server.route("POST", "/userrelation/starcontacts", call -> {
            State.Staff me = call.user();
            for (String id : call.list("ids")) {
                if (!call.state().staff.containsKey(id)) throw new Fail(10900, "mapping staff not found");
            }
            Map<String, Long> mine = stars.computeIfAbsent(me.id, k -> new LinkedHashMap<>());
            for (String id : call.list("ids")) mine.putIfAbsent(id, System.currentTimeMillis());
            starVersion.put(me.id, call.state().tick());
            update(call.state(), me.id, FAV_CONTACT_UPDATED);
            return Reply.ok();
        });
        server.route("DELETE", "/userrelation/starcontacts/*", call -> {
            State.Staff me = call.user();
            if (stars.getOrDefault(me.id, new HashMap<>()).remove(call.arg(0)) == null) {
                throw new Fail(10901, "favorite contact not existed");
            }
            starVersion.put(me.id, call.state().tick());
            update(call.state(), me.id, FAV_CONTACT_UPDATED);
            return Reply.ok();
        });
        server.route("GET", "/userrelation/alias", call -> {
            State.Staff me = call.user();
            long since = call.queryLong("version", 0);
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object[]> e : aliases.getOrDefault(me.id, Map.of()).entrySet()) {
                if ((Long) e.getValue()[1] > since) list.add(Map.of("id", e.getKey(), "alias", e.getValue()[0]));
            }
            return Reply.ok(Map.of("data", list, "version", call.state().now()));
        });
        server.route("PUT", "/userrelation/alias/*", call -> {
            State.Staff me = call.user();
            call.state().requireStaff(call.arg(0));
            String alias = call.str("alias") == null ? "" : call.str("alias");
            aliases.computeIfAbsent(me.id, k -> new HashMap<>()).put(call.arg(0), new Object[]{alias, call.state().tick()});
            return Reply.ok();
        });

        server.route("GET", "/user/*", call -> {
            call.user();
            for (JsonElement e : call.state().seedArray("robots")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(call.arg(0))) return Reply.ok(e);
            }
            State.Staff s = call.state().staff.get(call.arg(0));
            if (s == null) throw new Fail(10100, "user not found");
            return Reply.ok(view(s, ""));
        });
    }

    private String aliasOf(String user, String staffId) {
        Object[] a = aliases.getOrDefault(user, Map.of()).get(staffId);
        return a == null ? "" : (String) a[0];
    }

    /** The staff as the app reads it, with the viewer's alias for them. */
    static JsonObject view(State.Staff s, String alias) {
        JsonObject o = Reply.GSON.toJsonTree(s).getAsJsonObject();
        o.addProperty("contactAlias", alias);
        return o;
    }

    /** Tells a user's devices that something of theirs changed (RCE:UpdateStatus, updateType as UpdateStatusMessage names it). */
    static void update(State state, String userId, int updateType) {
        update(state, userId, updateType, userId, state.now());
    }

    /** uid: what changed (the staff for Staff_Updated); version: the version clock, a time in ms for Password_Updated. */
    static void update(State state, String userId, int updateType, String uid, long version) {
        state.sendSystem(userId, null, Relay.SYSTEM, "__system__", "RCE:UpdateStatus",
                Map.of("uid", uid, "version", version, "updateType", updateType));
    }
}
