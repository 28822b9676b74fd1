package com.evtania.app.support.components;

/**
 * A part that the agent installs on connect and uninstalls on destroy.
 */
public interface SupportComponent {
    void install(ContextCallback callback);

    void uninstall(ContextCallback callback);
}
