/*
 * Fetches all bookmarks, sending code 3300 and expecting a BookmarkList parcel in the 3301 reply,
 * which clears pending and is passed to OnBookmarksRetrieved. While the request is outstanding,
 * execute on every command held by the manager is refused.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.appcompat.BookmarkList;
import com.evtania.app.support.commands.callback.CommandCallback;
import com.evtania.app.support.commands.callback.OnBookmarksRetrieved;

/**
 * @comment 获取所有书签
 */
public class RetrieveBookmarksCmd extends WPSDocumentServiceCommand {
    public RetrieveBookmarksCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        setPending(true);
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "GET_WPS_BOOKMARKS");
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    @Override
    protected void handleCallbackMessage(int what, Bundle bundle) {
        switch (what) {
            case 3301:
                setPending(false);
                // Rebuilt through BookmarkList.CREATOR; when the key is absent the value is null
                // and reaches the callback as null without the warning below.
                BookmarkList bookmarks = bundle.getParcelable("WPS_BOOKMARKS");
                // An empty list is only logged; the callback still receives it.
                if (null != bookmarks && bookmarks.getList().isEmpty()) {
                    Log.w("DocSuite Mobile", "文档没有书签");
                }
                if (callback != null && callback instanceof OnBookmarksRetrieved) {
                    ((OnBookmarksRetrieved) callback).callback(bookmarks);
                }
                break;
        }
    }

    @Override
    public String label() {
        return "KT_Retrieve_Bookmarks";
    }
}
