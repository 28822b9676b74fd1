// Stand-in server (stubs/server): the emergency-contact (ICE) server of ContactIceActivity: GET /ice/info/update
// ?token=&orgVersion=&contactVersion= answers the organisations and contacts changed after those versions, in
// version order, as {code, tip, data{orgInOrUpdateList, orgDeleteList, contactInOrUpdateList, contactDeleteList}}.
// The directory comes from seed.json; the token is the user's id (ContactFragment hands it on as "token").
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmergencyContactApi implements StubServer.BackEnd {
    private final List<JsonObject> orgs = new ArrayList<>();
    private final List<JsonObject> contacts = new ArrayList<>();

    @Override
    public void install(StubServer server) {
        JsonObject ice = server.state().seed.getAsJsonObject("emergency_contacts");
        for (JsonElement e : ice.getAsJsonArray("orgs")) orgs.add(versioned(server.state(), e));
        for (JsonElement e : ice.getAsJsonArray("contacts")) contacts.add(versioned(server.state(), e));
        server.route("GET", "/ice/info/update", call -> {
            if (!call.state().staff.containsKey(call.query("token"))) {
                return Reply.json(Map.of("code", 1, "tip", "invalid token"));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("orgInOrUpdateList", since(orgs, call.queryLong("orgVersion", 0)));
            data.put("orgDeleteList", List.of());
            data.put("contactInOrUpdateList", since(contacts, call.queryLong("contactVersion", 0)));
            data.put("contactDeleteList", List.of());
            return Reply.json(Map.of("code", 0, "tip", "", "data", data));
        });
    }

    private static JsonObject versioned(State state, JsonElement e) {
        JsonObject o = e.getAsJsonObject().deepCopy();
        o.addProperty("version", state.tick());
        return o;
    }

    private static List<JsonObject> since(List<JsonObject> rows, long version) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows) if (o.get("version").getAsLong() > version) out.add(o);
        return out;
    }
}
