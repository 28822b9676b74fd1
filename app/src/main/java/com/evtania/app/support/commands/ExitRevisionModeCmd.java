/*
 * Sends a one-way request under code 3300 with the revision-exit action; no pending flag is set
 * and no reply is handled, so other commands are not blocked and the callback goes unused.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;

/**
 * @comment 关闭修订
 */
public class ExitRevisionModeCmd extends WPSDocumentServiceCommand {

    public ExitRevisionModeCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "WPS_REVISIONS_EXIT");
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    @Override
    public String label() {
        return "KT_Exit_Revision_Mode";
    }

}
