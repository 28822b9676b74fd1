/*
 * Replaces the text of a named bookmark: param 0 is the bookmark name and param 1 the new content,
 * both sent as strings under code 3300. The command is pending from the send until the 3303 reply,
 * which blocks execute on every command held by the manager meanwhile.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;
import com.evtania.app.support.commands.callback.OnBookmarkContentSet;

/**
 * @comment 替换书签内容
 */
public class ReplaceBookmarkContentCmd extends WPSDocumentServiceCommand {
    public ReplaceBookmarkContentCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        setPending(true);
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "REPLACE_WPS_BOOKMARK");
        bundle.putString("REPLACE_WPS_BOOKMARK_NAME", params.getString(0));
        bundle.putString("REPLACE_WPS_BOOKMARK_CONTENT", params.getString(1));
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    @Override
    protected void handleCallbackMessage(int what, Bundle bundle) {
        switch (what) {
            case 3303:
                setPending(false);
                // The reply text comes from the generic key MESSAGE and is null when absent;
                // pending is cleared even when no OnBookmarkContentSet callback is set.
                String markedText = bundle.getString("MESSAGE");
                if (callback != null && callback instanceof OnBookmarkContentSet) {
                    ((OnBookmarkContentSet) callback).callback(markedText);
                }
                break;
        }
    }

    @Override
    public String label() {
        return "KT_Replace_Bookmark_Content";
    }

}
