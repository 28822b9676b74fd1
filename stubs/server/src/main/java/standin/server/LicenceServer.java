// Stand-in server (stubs/server): the document SDK's licence server. It always refuses: every serial number is
// answered as invalid (code 12), so no key passes.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class LicenceServer implements StubServer.BackEnd {
    static final int INVALID_SERIAL = 12;

    @Override
    public void install(StubServer server) {
        server.route("POST", "/oa/v2/verify", call -> {
            Map<String, Object> verification = new LinkedHashMap<>();
            verification.put("code", INVALID_SERIAL);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("licenseVerification", verification);
            return Reply.json(answer);
        });
    }
}
