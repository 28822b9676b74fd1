/*
 * Sends a one-way request under code 3300 with the revision-enter action; it never sets pending
 * and has no reply handler, so it blocks no other command and never calls its callback.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;

/**
 * @comment 启用修订
 */
public class EnterRevisionModeCmd extends WPSDocumentServiceCommand {

    public EnterRevisionModeCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "WPS_REVISIONS_ENTER");
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    @Override
    public String label() {
        return "KT_Enter_Revision_Mode";
    }

}
