/*
 * Sends a one-way request under code 3300 with the deny-all-revisions action; nothing is marked
 * pending and no reply is handled, so the callback stored by execute is never called.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;

/**
 * @comment 拒绝所有修订
 */
public class DenyAllRevisionsCmd extends WPSDocumentServiceCommand {

    public DenyAllRevisionsCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "WPS_REVISIONS_DENY_ALL");
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    @Override
    public String label() {
        return "KT_Deny_All_Revisions";
    }

}
