package com.evtania.app.support.commands.callback;

/**
 * Receives the exported page, the image path and whether the export succeeded.
 */
public interface OnExportPageToImage extends CommandCallback {
    void callback(int pageIndex, String path, boolean success);
}
