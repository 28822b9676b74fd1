/*
 * Sends an edit-protection request under code 3300 and reports the outcome through
 * OnProtectionModeChanged. The action string is not fixed here but comes from the caller as param
 * 0, so this one class serves whichever protection action the caller names.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;
import com.evtania.app.support.commands.callback.OnProtectionModeChanged;

/**
 * @comment 编辑保护
 */
public class ProtectDocumentCmd extends WPSDocumentServiceCommand {

    public ProtectDocumentCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        // Pending stays set until the 3305 reply, so execute on any other command held by the
        // manager is refused in between.
        setPending(true);
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", params.getString(0));
        // Param 1 must be an Integer protection type and param 2 a non-null password; any other
        // object at index 2 is sent as its toString.
        bundle.putInt("WPS_PROTECTION_TYPE", params.getInt(1));
        bundle.putString("WPS_PROTECTION_PASSWORD", params.getString(2));
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    /**
     * The 3305 reply clears pending and passes on the success flag and message. A missing flag
     * arrives as false and a missing message as null.
     */
    @Override
    protected void handleCallbackMessage(int what, Bundle bundle) {
        switch (what) {
            case 3305:
                setPending(false);
                if (callback != null && callback instanceof OnProtectionModeChanged) {
                    ((OnProtectionModeChanged) callback).callback(
                            bundle.getBoolean("WPS_PROTECTION_SETUP_RETURN_VALUE"),
                            bundle.getString("WPS_PROTECTION_SETUP_RETURN_MESSAGE"));
                }
                break;
        }
    }

    @Override
    public String label() {
        return "KT_Protect_Document";
    }

}
