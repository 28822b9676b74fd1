// Stand-in for the IM SDK's module hook: routers see each received message before the app's listener and may consume it.
package io.rong.imlib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.model.Message;

public class ModuleManager {
    private static final List<MessageRouter> routers = new CopyOnWriteArrayList<>();

    public interface MessageRouter {
        /** True when the router consumed the message; it then goes no further. */
        boolean onReceived(Message message, int left, boolean offline, int cmdLeft);
    }

    public static void addMessageRouter(MessageRouter router) {
        routers.add(router);
    }

    public static void removeMessageRouter(MessageRouter router) {
        routers.remove(router);
    }

    static boolean routeMessage(Message message, int left, boolean offline) {
        boolean consumed = false;
        for (MessageRouter router : routers) {
            consumed = router.onReceived(message, left, offline, 0) || consumed;
        }
        return consumed;
    }
}
