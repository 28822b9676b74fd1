/*
 * Sends a one-way request under code 3300 with the accept-all-revisions action; it sets no pending
 * flag and handles no reply, so the callback stored by execute is never called.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;

/**
 * @comment 接收所有修订
 */
public class AcceptAllRevisionsCmd extends WPSDocumentServiceCommand {

    public AcceptAllRevisionsCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "WPS_REVISIONS_ACCEPT_ALL");
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    @Override
    public String label() {
        return "KT_Accept_All_Revisions";
    }

}
