// Stand-in server (stubs/server): the uexIM plug-in's HTTP side (its XMPP side is prosody, stubs/prosody): the files of
// chat messages (/wowImAgent/im/FileUpload, FileDownload), each user's masked and do-not-disturb groups
// (ShieldGroupInfo, GetShieldGroupList), the directory of IM groups and their members (GetGroupList, GetGroupMembers,
// ModifyGroupName; seeded from seed.json's "uexim_groups"), IM privileges (/baas/4.0/privilege/{user}) and group
// notices (/baas/4.0/notice). Answers {"status":"success","msg":...} as the plug-in reads them.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UexImApi implements StubServer.BackEnd {

    /** The back end's state; a user's privileges are all allowed until a test or seed sets them. */
    public static class Data {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        /** flag ("shield" = mask, "notify" = do not disturb) -> user -> groups. */
        final Map<String, Map<String, Set<String>>> shields = new LinkedHashMap<>();
        public final Map<String, JsonObject> privileges = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> notices = new LinkedHashMap<>();
        /** groupid -> {groupid, groupname (the room), name, members}. */
        final Map<String, JsonObject> groups = new LinkedHashMap<>();
    }

    private static Data data(Call call) {
        Data data = call.state().part(Data.class, Data::new);
        if (data.groups.isEmpty()) {
            for (com.google.gson.JsonElement e : call.state().seedArray("uexim_groups")) {
                JsonObject g = e.getAsJsonObject().deepCopy();
                data.groups.put(g.get("groupid").getAsString(), g);
            }
        }
        return data;
    }

    private static boolean isMember(JsonObject group, String user) {
        for (com.google.gson.JsonElement m : group.getAsJsonArray("members")) if (m.getAsString().equals(user)) return true;
        return false;
    }

    static Reply success(Object msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "success");
        answer.put("msg", msg);
        return Reply.json(answer);
    }

    private static Set<String> shielded(Call call) {
        Data data = call.state().part(Data.class, Data::new);
        return data.shields.computeIfAbsent(call.query("flag"), k -> new LinkedHashMap<>())
                .computeIfAbsent(call.query("node"), k -> new LinkedHashSet<>());
    }

    @Override
    public void install(StubServer server) {
        server.route("POST", "/wowImAgent/im/FileUpload", call -> {
            String name = call.state().tick() + "_" + call.query("filename");
            call.state().part(Data.class, Data::new).files.put(name, call.raw);
            return Reply.bytes("text/plain;charset=utf-8", name.getBytes("UTF-8"));
        });
        server.route("GET", "/wowImAgent/im/FileDownload", call -> {
            byte[] file = call.state().part(Data.class, Data::new).files.get(call.query("filename"));
            return file == null ? Reply.status(404, "no such file") : Reply.bytes("application/octet-stream", file);
        });
        server.route("GET", "/wowImAgent/im/ShieldGroupInfo", call -> {
            String group = call.query("groupname");
            if (group == null || call.query("flag") == null) return Reply.json(Map.of("status", "fail", "msg", "groupname"));
            if ("cancel".equals(call.query("cancel"))) shielded(call).remove(group);
            else shielded(call).add(group);
            return success(group);
        });
        server.route("GET", "/wowImAgent/im/GetShieldGroupList", call -> {
            JsonArray list = new JsonArray();
            String group = call.query("group");
            for (String g : group == null ? shielded(call) : List.of(group)) {
                JsonObject o = new JsonObject();
                o.addProperty("group", g);
                o.addProperty("flag", shielded(call).contains(g) ? "exist" : "none");
                list.add(o);
            }
            JsonObject msg = new JsonObject();
            msg.add("grouplist", list);
            return success(msg);
        });
        server.route("GET", "/wowImAgent/im/GetGroupList", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject g : data(call).groups.values()) {
                boolean wanted = call.query("group") != null ? g.get("groupname").getAsString().equals(call.query("group"))
                        : isMember(g, String.valueOf(call.query("node")));
                if (!wanted) continue;
                JsonObject o = new JsonObject();
                for (String key : new String[]{"groupid", "groupname", "name"}) o.add(key, g.get(key));
                o.addProperty("message", "");
                list.add(o);
            }
            JsonObject msg = new JsonObject();
            msg.add("grouplist", list);
            return success(msg);
        });
        server.route("GET", "/wowImAgent/im/GetGroupMembers", call -> {
            JsonObject group = data(call).groups.get(call.query("groupnid"));
            if (group == null) return Reply.json(Map.of("status", "fail", "msg", "no such group"));
            JsonArray members = new JsonArray();
            String only = call.query("userid");
            int i = 0;
            for (com.google.gson.JsonElement m : group.getAsJsonArray("members")) {
                String user = m.getAsString();
                String role = i++ == 0 ? "owner" : "member";
                if (only != null && !only.isEmpty() && !only.equals(user)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("userid", user);
                o.addProperty("role", role);
                members.add(o);
            }
            JsonObject msg = new JsonObject();
            msg.add("memberlist", members);
            return success(msg);
        });
        server.route("GET", "/wowImAgent/im/ModifyGroupName", call -> {
            JsonObject group = data(call).groups.get(call.query("groupid"));
            if (group == null || call.query("groupname") == null) return Reply.json(Map.of("status", "fail", "msg", "no such group"));
            group.addProperty("name", call.query("groupname"));
            return success(group.get("groupname").getAsString());
        });
        server.route("GET", "/baas/4.0/privilege/*", call -> {
            JsonObject privileges = call.state().part(Data.class, Data::new).privileges.get(call.arg(0));
            if (privileges == null) {
                privileges = new JsonObject();
                for (String name : new String[]{"login", "saveMessage", "sendFile", "sendVoice", "acceptFile", "acceptVoice"})
                    privileges.addProperty(name, true);
            }
            return success(privileges.toString());
        });
        server.route("POST", "/baas/4.0/notice", call -> {
            JsonObject notice = call.body();
            notice.addProperty("time", System.currentTimeMillis());
            call.state().part(Data.class, Data::new).notices
                    .computeIfAbsent(notice.get("chatGroupId").getAsString(), k -> new ArrayList<>()).add(0, notice);
            return success("published");
        });
        server.route("GET", "/baas/4.0/notice/*", call ->
                success(call.state().part(Data.class, Data::new).notices.getOrDefault(call.arg(0), List.of())));
    }
}
