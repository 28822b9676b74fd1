package com.evtania.app.support.commands.callback;

/**
 * Receives whether protection is on, and the service's message.
 */
public interface OnProtectionModeChanged extends CommandCallback {
    void callback(boolean protectionOn, String message);
}
