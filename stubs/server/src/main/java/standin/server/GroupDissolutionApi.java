// Stand-in server (stubs/server): the group-dissolution server that the group screens call at their baseUrl
// (CreatGroup/flightdynamic/getGroupDissolution?groupId=, editGroupDissolution?groupId=&dissolution=1|0); it keeps
// each group's flag (a seed group's from its "dissolution" in seed.json) and answers raw JSON {"Data":{"isAirGroup":...}}.
// A group not yet set reads as true.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupDissolutionApi implements StubServer.BackEnd {
    private final Map<String, Boolean> dissolution = new HashMap<>();

    @Override
    public void install(StubServer server) {
        for (JsonElement e : server.state().seedArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            if (g.has("dissolution")) dissolution.put(g.get("id").getAsString(), g.get("dissolution").getAsBoolean());
        }
        server.route("GET", "/CreatGroup/flightdynamic/getGroupDissolution", call -> answer(call, groupId(call)));
        server.route("GET", "/CreatGroup/flightdynamic/editGroupDissolution", call -> {
            String groupId = groupId(call);
            String value = call.query("dissolution");
            if (value == null || !(value.equals("1") || value.equals("0"))) {
                return Reply.json(Map.of("Code", 1, "Message", "dissolution must be 1 or 0"));
            }
            dissolution.put(groupId, value.equals("1"));
            return answer(call, groupId);
        });
    }

    private static String groupId(Call call) {
        String groupId = call.query("groupId");
        if (groupId == null || groupId.isEmpty()) throw new Fail(10006, "invalid parameter: groupId");
        return groupId;
    }

    private Reply answer(Call call, String groupId) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("groupId", groupId);
        data.put("isAirGroup", dissolution.getOrDefault(groupId, true));
        return Reply.json(Map.of("Code", 0, "Data", data));
    }
}
