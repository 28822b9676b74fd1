package com.evtania.app.support.commands.callback;

/**
 * Receives a page count or a page number.
 */
public interface OnGetPageNumber extends CommandCallback {
    void callback(int pageNumber);
}
