// Stand-in server (stubs/server): the user's conversation settings (ConversationTask): top, do-not-disturb and
// background per conversation; a change tells the user's other devices (RCE:UpdateStatus, Conversation_Setting_Updated).
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConversationApi implements StubServer.BackEnd {
    static final int CONVERSATION_SETTING_UPDATED = 3;

    static class Setting {
        int conversation_type;
        String target_id, background_url = "";
        boolean top, not_disturb;
    }

    private final Map<String, Map<String, Setting>> settings = new HashMap<>();  // user -> "type/target" -> setting

    @Override
    public void install(StubServer server) {
        // the whole set: the app rewrites its table from it
        server.route("GET", "/conversation", call -> {
            State.Staff me = call.user();
            List<Setting> list = new ArrayList<>(settings.getOrDefault(me.id, Map.of()).values());
            return Reply.ok(Map.of("data", list, "version", call.state().now()));
        });
        server.route("PUT", "/conversation/top", call -> {
            setting(call).top = call.bool("top");
            return changed(call);
        });
        server.route("PUT", "/conversation/notdisturb", call -> {
            setting(call).not_disturb = call.bool("not_disturb");
            return changed(call);
        });
        server.route("PUT", "/conversation/background", call -> {
            setting(call).background_url = call.str("background_url") == null ? "" : call.str("background_url");
            return changed(call);
        });
    }

    private Setting setting(Call call) {
        State.Staff me = call.user();
        int type = call.integer("conversation_type", 0);
        String target = call.required("target_id");
        return settings.computeIfAbsent(me.id, k -> new LinkedHashMap<>()).computeIfAbsent(type + "/" + target, k -> {
            Setting s = new Setting();
            s.conversation_type = type;
            s.target_id = target;
            return s;
        });
    }

    private static Reply changed(Call call) {
        call.state().tick();
        StaffApi.update(call.state(), call.user().id, CONVERSATION_SETTING_UPDATED);
        return Reply.ok();
    }
}
