// Stand-in server (stubs/server): friends (external contacts) and friend requests (FriendTask); an invitation,
// acceptance or deletion is sent to both sides as RCE:ContactNtfy.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FriendApi implements StubServer.BackEnd {
    // FriendStatus as each side sees a request
    static final int INVITE = 0, INVITED = 1, ACCEPT = 2, ACCEPTED = 3;
    // FriendNotificationMessage actions
    static final int ACTION_ADD = 1, ACTION_ACCEPT = 2, ACTION_DELETE = 4;

    static class Request {
        String id, from, to, content;
        boolean accepted, read;
        long create_dt, update_dt;
    }

    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Map<String, long[]>> friends = new HashMap<>();  // user -> friend -> {since, version}

    @Override
    public void install(StubServer server) {
        for (JsonElement e : server.state().seedArray("friend_requests")) {
            JsonObject o = e.getAsJsonObject();
            newRequest(o.get("from").getAsString(), o.get("to").getAsString(), o.get("content").getAsString());
        }
        server.route("GET", "/friends", call -> {
            State.Staff me = call.user();
            long since = call.queryLong("version", 0);
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, long[]> e : friends.getOrDefault(me.id, Map.of()).entrySet()) {
                State.Staff s = call.state().staff.get(e.getKey());
                if (s != null && e.getValue()[1] > since) list.add(friendView(s, e.getValue()[0]));
            }
            return Reply.ok(Map.of("data", list, "version", call.state().now()));
        });
        server.route("GET", "/friends/*", call -> {
            State.Staff me = call.user();
            long[] since = friends.getOrDefault(me.id, Map.of()).get(call.arg(0));
            if (since == null) throw new Fail(10402, "friend not found");
            return Reply.ok(friendView(call.state().requireStaff(call.arg(0)), since[0]));
        });
        server.route("DELETE", "/friends/*", call -> {
            State.Staff me = call.user();
            State.Staff other = call.state().requireStaff(call.arg(0));
            if (friends.getOrDefault(me.id, new HashMap<>()).remove(other.id) == null) throw new Fail(10402, "friend not found");
            friends.getOrDefault(other.id, new HashMap<>()).remove(me.id);
            notifyBoth(call, ACTION_DELETE, me, other);
            return Reply.ok();
        });
        // all of the user's requests, both ways, as the user sees them
        server.route("GET", "/friends/request_list", call -> {
            State.Staff me = call.user();
            List<Object> list = new ArrayList<>();
            for (Request r : requests) {
                boolean incoming = r.to.equals(me.id);
                if (!incoming && !r.from.equals(me.id)) continue;
                State.Staff other = call.state().staff.get(incoming ? r.from : r.to);
                if (other == null) continue;
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("uid", other.id);
                v.put("requestId", r.id);
                v.put("state", incoming ? (r.accepted ? ACCEPT : INVITED) : (r.accepted ? ACCEPTED : INVITE));
                v.put("content", r.content);
                v.put("name", other.name);
                v.put("portrait_url", other.portrait_url);
                v.put("read_state", incoming && !r.read ? 0 : 1);
                v.put("user_type", other.user_type);
                v.put("create_dt", r.create_dt);
                v.put("update_dt", r.update_dt);
                list.add(v);
            }
            return Reply.ok(Map.of("data", list, "version", call.state().now()));
        });
        server.route("DELETE", "/friends/request_list/*", call -> {
            State.Staff me = call.user();
            Request r = request(call.arg(0));
            if (!r.to.equals(me.id) && !r.from.equals(me.id)) throw new Fail(10401, "request not exist");
            requests.remove(r);
            call.state().tick();
            return Reply.ok();
        });
        server.route("POST", "/friends/invite", call -> {
            State.Staff me = call.user();
            String id = call.required("id");
            if (id.equals(me.id)) throw new Fail(10400, "can not add yourself");
            State.Staff other = call.state().requireStaff(id);
            if (friends.getOrDefault(me.id, Map.of()).containsKey(id)) throw new Fail(10404, "friendship is created");
            requests.removeIf(r -> !r.accepted && r.from.equals(me.id) && r.to.equals(id));
            newRequest(me.id, id, call.str("content") == null ? "" : call.str("content"));
            call.state().tick();
            notifyBoth(call, ACTION_ADD, me, other);
            return Reply.ok();
        });
        server.route("POST", "/friends/accept/*", call -> {
            State.Staff me = call.user();
            Request r = request(call.arg(0));
            if (!r.to.equals(me.id)) throw new Fail(10401, "request not exist");
            if (r.accepted) throw new Fail(10404, "friendship is created");
            r.accepted = true;
            r.read = true;
            r.update_dt = System.currentTimeMillis();
            long version = call.state().tick();
            friends.computeIfAbsent(me.id, k -> new LinkedHashMap<>()).put(r.from, new long[]{r.update_dt, version});
            friends.computeIfAbsent(r.from, k -> new LinkedHashMap<>()).put(me.id, new long[]{r.update_dt, version});
            notifyBoth(call, ACTION_ACCEPT, me, call.state().requireStaff(r.from));
            return Reply.ok();
        });
        server.route("PUT", "/friends/clear_unread", call -> {
            State.Staff me = call.user();
            for (Request r : requests) if (r.to.equals(me.id)) r.read = true;
            call.state().tick();
            return Reply.ok();
        });
    }

    private void newRequest(String from, String to, String content) {
        Request r = new Request();
        r.id = UUID.randomUUID().toString().substring(0, 12);
        r.from = from;
        r.to = to;
        r.content = content;
        r.create_dt = r.update_dt = System.currentTimeMillis();
        requests.add(0, r);
    }

    private Request request(String id) {
        for (Request r : requests) if (r.id.equals(id)) return r;
        throw new Fail(10401, "request not exist");
    }

    private static void notifyBoth(Call call, int action, State.Staff operator, State.Staff target) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("actionType", action);
        msg.put("operator", Map.of("userId", operator.id, "name", operator.name));
        msg.put("target", Map.of("userId", target.id, "name", target.name));
        msg.put("data", "");
        call.state().sendSystem(target.id, operator.id, Relay.PRIVATE, operator.id, "RCE:ContactNtfy", msg);
        call.state().sendSystem(operator.id, operator.id, Relay.PRIVATE, target.id, "RCE:ContactNtfy", msg);
    }

    static Map<String, Object> friendView(State.Staff s, long createDt) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", s.id);
        f.put("name", s.name);
        f.put("portrait_url", s.portrait_url);
        f.put("tel", s.mobile);
        f.put("user_type", s.user_type);
        f.put("create_dt", createDt);
        f.put("update_dt", createDt);
        return f;
    }
}
