// Stand-in server (stubs/server): the IM relay that the IM SDK stand-in talks to (/im/connect, /im/send, /im/poll,
// /im/disconnect): tokens from /user/login, messages queued per user, long poll.
package standin.server;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Relay implements StubServer.BackEnd {
    static final int PRIVATE = 1, GROUP = 3, SYSTEM = 6;
    private static final long MAX_POLL = 25000;

    @Override
    public void install(StubServer server) {
        server.route("POST", "/im/connect", call -> {
            String userId = call.state().tokenUser(call.str("token"));
            if (userId == null) return Reply.json(Map.of("code", 31004));
            return Reply.json(Map.of("code", 200, "userId", userId));
        });
        server.route("POST", "/im/send", call -> {
            String sender = call.state().tokenUser(call.str("token"));
            if (sender == null) return Reply.json(Map.of("code", 31004));
            long sentTime = System.currentTimeMillis();
            int type = call.integer("conversationType", PRIVATE);
            String targetId = call.str("targetId");
            JsonObject m = new JsonObject();
            m.addProperty("senderUserId", sender);
            m.addProperty("conversationType", type);
            m.addProperty("targetId", type == PRIVATE ? sender : targetId);
            m.addProperty("objectName", call.str("objectName"));
            m.addProperty("content", call.str("content"));
            m.addProperty("messageUId", call.str("messageUId"));
            m.addProperty("sentTime", sentTime);
            State.Group group = type == GROUP ? call.state().groups.get(targetId) : null;
            if (group != null) {
                for (String member : group.members) if (!member.equals(sender)) call.state().deliver(member, m);
            } else if (type != GROUP) {
                call.state().deliver(targetId, m);
            }
            return Reply.json(Map.of("code", 200, "sentTime", sentTime));
        });
        server.route("GET", "/im/poll", call -> {
            String userId = call.state().tokenUser(call.query("token"));
            long timeout = Math.max(0, Math.min(MAX_POLL, call.queryLong("timeout", MAX_POLL)));
            State state = call.state();
            return new Reply.Deferred() {
                @Override
                public Reply await() throws InterruptedException {
                    if (userId == null) return Reply.json(Map.of("code", 31004));
                    List<JsonObject> messages = state.take(userId, timeout);
                    return Reply.json(messages);
                }
            };
        });
        server.route("POST", "/im/disconnect", call -> {
            String userId = call.state().tokenUser(call.str("token"));
            if (userId != null) call.state().endPolls(userId);
            return Reply.json(new LinkedHashMap<>(Map.of("code", 200)));
        });
    }
}
