package com.evtania.app.support.commands.callback;

/**
 * Receives the bookmark names of the document.
 */
public interface OnBookmarksRetrieved extends CommandCallback {
    void callback(com.evtania.app.support.appcompat.BookmarkList bookmarks);
}
