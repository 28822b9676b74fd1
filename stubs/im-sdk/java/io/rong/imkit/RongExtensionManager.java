// Stand-in for the IM SDK's UI kit: the registered input modules; the kit's default module is registered when the kit starts.
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

public class RongExtensionManager {
    private static final RongExtensionManager INSTANCE = new RongExtensionManager();
    private final List<IExtensionModule> modules = new ArrayList<>();
    private String appKey;

    public static RongExtensionManager getInstance() {
        return INSTANCE;
    }

    /** Starts the modules registered so far, the kit's default one first when none is there. */
    void init(String appKey) {
        this.appKey = appKey;
        if (modules.isEmpty()) {
            modules.add(new DefaultExtensionModule());
        }
        for (IExtensionModule module : new ArrayList<>(modules)) {
            module.onInit(appKey);
        }
    }

    /** A module registered after the kit has started is started at once. */
    public void registerExtensionModule(IExtensionModule module) {
        if (module == null || modules.contains(module)) {
            return;
        }
        modules.add(module);
        if (appKey != null) {
            module.onInit(appKey);
        }
    }

    public void unregisterExtensionModule(IExtensionModule module) {
        modules.remove(module);
    }

    public List<IExtensionModule> getExtensionModules() {
        return modules;
    }
}
