/*
 * Asks the document service under code 3300 for the current page and reports it through
 * OnGetPageNumber. The command is pending from the send until the 3309 reply, and in that time
 * execute on every command held by the manager is refused.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;
import com.evtania.app.support.commands.callback.OnGetPageNumber;

/**
 * @comment 获取文档当前页码
 */
public class GetPageIndexCmd extends WPSDocumentServiceCommand {

    public GetPageIndexCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        setPending(true);
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "WPS_CURRENT_PAGE");
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    /**
     * Only what 3309 clears pending. A missing page key reaches the callback as 0.
     */
    @Override
    protected void handleCallbackMessage(int what, Bundle bundle) {
        switch (what) {
            case 3309:
                setPending(false);
                // A callback of any other type is skipped silently, though pending has already
                // been cleared.
                if (callback != null && callback instanceof OnGetPageNumber) {
                    ((OnGetPageNumber) callback).callback(bundle.getInt("WPS_CURRENT_PAGE_VALUE"));
                }
                break;
        }
    }

    @Override
    public String label() {
        return "KT_Page_Index";
    }

}
