/*
 * Sends a one-way request under code 3300 to insert the image at the path in param 1 at the
 * bookmark named by param 0; both are read with getString, so a null throws ClassCastException.
 * Nothing is marked pending and no reply is handled.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;

/**
 * @comment 插入图片
 */
public class InsertPictureCmd extends WPSDocumentServiceCommand {

    public InsertPictureCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "WPS_INSERT_IMAGE");
        bundle.putString("WPS_INSERT_IMAGE_BOOKMARK", params.getString(0));
        bundle.putString("WPS_INSERT_IMAGE_PATH", params.getString(1));
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    @Override
    public String label() {
        return "KT_Insert_Picture";
    }

}
