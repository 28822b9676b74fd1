/*
 * Shows a confirmation dialog titled with a file name guessed from the URL and the content
 * headers. Confirming queues the file with the system download manager, saving it into the public
 * Downloads folder. The dismiss listener runs whichever way the dialog closes, so the done
 * callback fires after OK, cancel or back.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.view;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.ECallback;

/**
 * Asks whether to download a file that a store web page offers, and hands the download to the
 * system's download manager. The done callback is told when the dialog closes.
 */
public class EDownloadDialog {

    /**
     * Set by the caller before show, which reads them to guess the file name and to build the
     * request.
     */
    public String userAgent;
    public String contentDisposition;
    public String mimetype;
    public long contentLength;

    private final Context mContext;
    private final String mUrl;
    private ECallback doneCallback;

    public EDownloadDialog(Context context, String url, String userAgent) {
        mContext = context;
        mUrl = url;
        this.userAgent = userAgent;
    }

    public void setDoneCallback(ECallback callback) {
        doneCallback = callback;
    }

    public void show() {
        // Guessed once, so the dialog title and the saved file share the same name.
        final String fileName = URLUtil.guessFileName(mUrl, contentDisposition, mimetype);
        new AlertDialog.Builder(mContext)
                .setTitle(fileName)
                .setMessage(mUrl)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrl));
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setMimeType(mimetype);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Also runs after OK, once the request is queued, and the callback always
                        // receives null.
                        if (doneCallback != null) {
                            doneCallback.callback(null);
                        }
                    }
                })
                .show();
    }
}
