/*
 * Asks the document service to export one page as an image and reports the result through
 * OnExportPageToImage. executeInternal marks the command pending and sends code 3300 with page,
 * path and format; only the 3306 reply clears pending, and until then execute on any command held
 * by the manager is refused.
 */
package com.evtania.app.support.commands;

import android.content.Context;
import android.os.Bundle;

import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.commands.callback.CommandCallback;
import com.evtania.app.support.commands.callback.OnExportPageToImage;

/**
 * @comment 文档某一页导出为图片
 */
public class ExportPageToImageCmd extends WPSDocumentServiceCommand {

    public ExportPageToImageCmd(Context context) {
        super(context);
    }

    @Override
    void executeInternal(CommandParameters params, CommandCallback callback) {
        setPending(true);
        final Bundle bundle = new Bundle();
        bundle.putString("WPS_PROP_ACT", "WPS_EXPORT_IMAGE");
        // Parameters are positional: index 0 must be an Integer page, and indexes 1 and 2 are the
        // output path and format, taken through toString; a null at any of them throws
        // ClassCastException.
        bundle.putInt("WPS_EXPORT_IMAGE_PAGE", params.getInt(0));
        bundle.putString("WPS_EXPORT_IMAGE_PATH", params.getString(1));
        bundle.putString("WPS_EXPORT_IMAGE_FORMAT", params.getString(2));
        DocumentsAgent.getBridge().sendToWPSWordInternal(3300, bundle);
    }

    /**
     * The 3306 reply gives an int, a message and a boolean, passed on in that order. Missing keys
     * arrive as 0, null and false.
     */
    @Override
    protected void handleCallbackMessage(int what, Bundle bundle) {
        switch (what) {
            case 3306:
                setPending(false);
                if (callback != null && callback instanceof OnExportPageToImage) {
                    ((OnExportPageToImage) callback).callback(
                            bundle.getInt("WPS_EXPORT_IMAGE_RETURN_MESSAGE1"),
                            bundle.getString("WPS_EXPORT_IMAGE_RETURN_MESSAGE2"),
                            bundle.getBoolean("WPS_EXPORT_IMAGE_RETURN_VALUE"));
                }
                break;
        }
    }

    @Override
    public String label() {
        return "KT_Export_Page_To_Image";
    }

}
