package com.evtania.app.support.commands.callback;

/**
 * Receives the text of one bookmark.
 */
public interface OnBookmarkContentRetrieved extends CommandCallback {
    void callback(String content);
}
