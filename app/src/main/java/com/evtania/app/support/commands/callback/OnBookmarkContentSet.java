package com.evtania.app.support.commands.callback;

/**
 * Receives the service's message after a bookmark's text was replaced.
 */
public interface OnBookmarkContentSet extends CommandCallback {
    void callback(String message);
}
