/*
 * Asks the document service under code 3300 for the page count and reports it through
 * OnGetPageNumber. executeInternal marks the command pending, which makes execute on any command
 * held by the manager refuse to run until this command's handler receives what 3308.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;
import com.evtania.app.support.commands.callback.OnGetPageNumber;

/**
 * @comment 统计文档页数
 */
public class CountPagesCmd extends WPSDocumentServiceCommand {

    public CountPagesCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        // Set before sending so the manager's pending count already blocks other commands while
        // the reply is outstanding.
        setPending(true);
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "WPS_COUNT_PAGE");
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    /**
     * Only what 3308 clears pending and reports the count. A missing key reaches the callback as
     * 0, and other codes leave the command pending.
     */
    @Override
    protected void handleCallbackMessage(int what, Bundle bundle) {
        switch (what) {
            case 3308:
                setPending(false);
                if (callback != null && callback instanceof OnGetPageNumber) {
                    ((OnGetPageNumber) callback).callback(bundle.getInt("WPS_COUNT_PAGE_VALUE"));
                }
                break;
        }
    }

    @Override
    public String label() {
        return "KT_Count_Pages";
    }

}
