/*
 * Reads the text of the bookmark named by param 0, sending code 3300 and reporting through
 * OnBookmarkContentRetrieved. Pending is set before the send and cleared only by the 3302 reply,
 * so execute on every command held by the manager is refused until that reply arrives.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;
import com.evtania.app.support.commands.callback.OnBookmarkContentRetrieved;

/**
 * @comment 读取书签内容
 */
public class RetrieveBookmarkContentCmd extends WPSDocumentServiceCommand {

    public RetrieveBookmarkContentCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        setPending(true);
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "GET_WPS_BOOKMARK");
        bundle.putString("WPS_BOOKMARK_NAME", params.getString(0));
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    @Override
    protected void handleCallbackMessage(int what, Bundle bundle) {
        switch (what) {
            case 3302:
                setPending(false);
                // A reply without this key passes null on to the callback unchanged.
                String markedText = bundle.getString("WPS_BOOKMARK");
                if (callback != null && callback instanceof OnBookmarkContentRetrieved) {
                    ((OnBookmarkContentRetrieved) callback).callback(markedText);
                }
                break;
        }
    }

    @Override
    public String label() {
        return "KT_Retrieve_Bookmark_Content";
    }

}
