// Stand-in server (stubs/server): friends (external contacts) and friend requests (FriendTask); a request or an
// acceptance is sent to the other user as RCE:ContactNtfy.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class FriendApi implements StubServer.BackEnd {

    @Override
    public void install(StubServer server) {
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
