package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogView {

    /** A spinner with the message; the caller shows and dismisses it. */
    public static Dialog showLoadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        return dialog;
    }

    /** Tells the user why the app cannot be opened. */
    public static void showDialog(Context context, String message, String appId) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
