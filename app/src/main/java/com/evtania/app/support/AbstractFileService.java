/*
 * Base service that takes editing requests as messages, unpacks their Bundle, and either hands
 * local documents straight to subclass hooks or first downloads remote ones into the cache folder.
 * onReceiveMessage is the entry point: it reads params, form fields and headers from the Bundle
 * and routes by source type and message code, with 1206 and 1207 going to the image and XPS hooks
 * and everything else to processRequest. Download start, progress, completion and failure are
 * reported as messages through serviceGroup and, when the params ask for it, as broadcasts. The
 * download manager, busy flag and current id are static, so every instance shares one download
 * slot, and onCreate must run before any download.
 */
package com.evtania.app.support;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.evtania.app.downloader.DefaultRetryPolicy;
import com.evtania.app.downloader.DownloadRequest;
import com.evtania.app.downloader.DownloadStatusListener;
import com.evtania.app.downloader.ThinDownloadManager;
import com.evtania.app.service.AbstractService;
import com.evtania.app.service.AppServiceGroup;
import com.evtania.app.service.BasicServiceConnector;
import com.evtania.app.service.ServiceListener;
import com.evtania.app.utils.SystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractFileService
        extends AbstractService
        implements ServiceListener {

    /**
     * Shared by all instances and replaced on every onCreate; it is null until the first onCreate,
     * which is why the cancel path in onReceiveMessage checks it.
     */
    static ThinDownloadManager downloadManager;
    /**
     * True while a download is queued or running; set in processRemoteRequest and cleared by the
     * listener's finish callbacks and by cancelDownload.
     */
    static AtomicBoolean mDownloading = new AtomicBoolean(false);
    /**
     * Id returned by downloadManager.add for the current download, or -1 when none is pending.
     */
    static int downloadId = -1;

    /**
     * Created in onCreate; every status message from this class goes out through it, so it must
     * exist before a request arrives.
     */
    protected AppServiceGroup serviceGroup;

    /**
     * Wraps source and destination into a high-priority request whose listener receives the
     * completion, failure and progress callbacks.
     */
    private DownloadRequest buildDownloadRequest(Uri downloadUri,
                                                 Uri destinationUri,
                                                 DownloadStatusListener downloadListener) {
        return new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(downloadListener)
                .setRetryPolicy(new DefaultRetryPolicy(5000, -1, 1));
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
     * check. The separator is appended to the base so a sibling such as /cache2/a does not match
     * /cache; the folder itself also fails because its path lacks the trailing separator. Any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A fixed locale keeps the decimal point from following the device locale.
     */
    private String formatDownloadProgress(String format, double number) {
        return String.format(Locale.CHINA, format, number);
    }

    /**
     * Derives bytes done from the percentage rather than from the reported byte count, then scales
     * both figures by the size of the total. For example 40% of 2,500,000 bytes gives 1,000,000
     * and '1.0/2.5MB'; 30% of 5,000 gives '1.5/5.0Kb'; 50% of 800 gives the raw '400/800'.
     */
    private String getBytesDownloaded(int progress, long totalBytes) {
        // progress is widened to long before the multiplication, so large totals do not overflow
        // int.
        long bytesCompleted = (progress * totalBytes) / 100;
        if (totalBytes >= 1000000) {
            return (formatDownloadProgress("%.1f", (bytesCompleted / 1000000.0))
                    + "/" + formatDownloadProgress("%.1f", (totalBytes / 1000000.0)) + "MB");
        }
        if (totalBytes >= 1000) {

            return (formatDownloadProgress("%.1f", (bytesCompleted / 1000.0))
                    + "/"
                    + formatDownloadProgress("%.1f", (totalBytes / 1000.0))
                    + "Kb");
        } else {
            return (bytesCompleted
                    + "/" + totalBytes);
        }
    }

    @SuppressWarnings("All")
    private void processRemoteRequest(final Message message,
                                      final Params params,
                                      final CustomFields formFields,
                                      final CustomFields headers,
                                      final Bundle configure) {

        Log.d("软航文档组件", "正在处理远程文档...");

        // Computed up front because the listener still needs the message code after the download
        // finishes.
        final boolean isImage = message.what == 1206;
        final boolean isXPS = message.what == 1207;

        // A new remote request supersedes any download still in flight: everything queued is
        // cancelled and the busy flag stays set for this one.
        if (mDownloading.get()) {
            downloadManager.cancelAll();
        } else {
            mDownloading.set(true);
        }

        // Checked before anything is reported; an unmounted state throws instead of sending a
        // failure message.
        String sdCardState = Environment.getExternalStorageState();
        if (!sdCardState.equals(Environment.MEDIA_MOUNTED)) {
            throw new RuntimeException("无法下载文档: 存储不可用");
        }

        //发送通知, 开始下载
        sendDownloadStart(params.getDocumentRemoteAddress());

        // The start message has already gone out here, so each early return below reports a
        // failure to balance it. Image and XPS requests take their extension from IMAGE_FILE_TYPE
        // and fail without it; other requests use the params' file type.
        String downloadSaveType = params.getFileType();
        if (isImage || isXPS) {
            downloadSaveType = configure.getString("IMAGE_FILE_TYPE", null);
            if (downloadSaveType == null) {
                Log.e("软航文档组件", "无效的文件类型");
                sendDownloadFailed(params, -1, "无效的文件类型");
                return;
            }
        }

        // 确保保存类型符合规范.
        if (!downloadSaveType.startsWith(".")) {
            // Normalises the extension, e.g. 'docx' becomes '.docx'.
            downloadSaveType = "." + downloadSaveType;
        }


        // For office documents whose version is LATEST, that version's suffix is appended after
        // the extension.
        String category = configure.getString("EDIT_FILE_CATEGORY", null);
        if (category != null && category.equals("office_document")) {
            Params.OfficeVersion officeVersion = params.getOfficeVersion();
            if (officeVersion.equals(Params.OfficeVersion.LATEST)) {
                downloadSaveType += officeVersion.getSuffix();
            }
        }

        Uri downloadUri = Uri.parse(params.getDocumentRemoteAddress());
        // The document title becomes the file name inside the cache folder, which is why the
        // containment check follows.
        String downloadPath = SystemHelper.getCacheFolder()
                + File.separator
                + params.getDocumentTitle()
                + downloadSaveType;

        final Uri destinationUri = Uri.parse(downloadPath);

        File destinationFile = new File(downloadPath);
        // Rejects titles whose resolved path falls outside the cache folder, such as one
        // containing '../'.
        if (!isInsideFolder(String.valueOf(SystemHelper.getCacheFolder()), destinationFile)) {
            Log.e("软航文档组件", "无效的文件名称");
            sendDownloadFailed(params, -1, "无效的文件名称");
            return;
        }
        // Removes a previous copy so the download writes a fresh file.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        DownloadRequest downloadRequest = buildDownloadRequest(
                downloadUri, destinationUri, new DownloadStatusListener() {

                    // Frees the shared slot; both result callbacks run it before reporting, so
                    // handlers of those reports see no download in progress.
                    private void markDownloadFinished() {
                        downloadId = -1;
                        mDownloading.set(false);
                    }

                    @Override
                    public void onDownloadComplete(int id) {
                        // The local path is stored on params before completion is reported and
                        // before the hooks receive params.
                        params.setDocumentLocalAddress(destinationUri.toString());

                        markDownloadFinished();

                        sendDownloadComplete(params, destinationUri.toString());

                        // A missing file type is defaulted only after the download, so the hooks
                        // below receive a non-null type.
                        if (params.getFileType() == null) {
                            params.setFileType("unknown");
                        }
                        // Dispatches with the same routing a local request gets in
                        // onReceiveMessage.
                        if (isImage) {
                            //图片

                            processViewImageRequest(message, params, configure);

                        } else if (isXPS) {
                            //xps
                            processViewXPSRequest(message, params, configure);
                        } else {
                            processRequest(params, formFields, headers, configure);
                        }
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        markDownloadFinished();

                        sendDownloadFailed(params, errorCode, errorMessage);
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                        String message = "已完成" + progress + "%  " + getBytesDownloaded(progress, totalBytes);

                        sendDownloadProgress(totalBytes, downloadedBytes, progress, message);
                    }
                });

        // Stores the id so cancelDownload and the 1202 message can target this download.
        downloadId = downloadManager.add(downloadRequest);
    }

    /**
     * Broadcasts DOWNLOAD_COMPLETE_BROADCAST only when the params flag is non-zero, but always
     * sends message 10982 with the path to the service group.
     */
    private void sendDownloadComplete(Params params, String downloadTo) {
        if (params.sendBroadcastOnDownloadComplete != 0) {
            Intent intent = new Intent("DOWNLOAD_COMPLETE_BROADCAST");
            Bundle bundle = new Bundle();
            bundle.putString("PATH", downloadTo);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        Bundle output = new Bundle();
        output.putString("path", downloadTo);

        serviceGroup.sendMessage(10982, output);
    }

    /**
     * Same pattern as completion: optional broadcast, then message 10983 with the error code and
     * text; early rejections pass -1 as the code.
     */
    private void sendDownloadFailed(Params params, int errorCode, String errorMessage) {
        if (params.sendBroadcastOnDownloadFailed != 0) {
            Intent intent = new Intent("DOWNLOAD_FAILED_BROADCAST");
            Bundle bundle = new Bundle();
            bundle.putInt("ERROR.CODE", errorCode);
            bundle.putString("ERROR.MESSAGE", errorMessage);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMessage", errorMessage);

        serviceGroup.sendMessage(10983, bundle);
    }

    /**
     * Sent as message 10981 on every progress callback, carrying both raw counts and the formatted
     * text.
     */
    private void sendDownloadProgress(long totalBytes, long downloadedBytes, int progress, String message) {
        Bundle output = new Bundle();
        output.putLong("totalBytes", totalBytes);
        output.putLong("downloadedBytes", downloadedBytes);
        output.putInt("progress", progress);
        output.putString("message", message);

        serviceGroup.sendMessage(10981, output);
    }

    /**
     * Message 10980 carries the remote address and is sent once per remote request, before the
     * extension and path checks.
     */
    private void sendDownloadStart(String filepath) {
        Bundle output = new Bundle();
        output.putString("address", filepath);
        serviceGroup.sendMessage(10980, output);
    }

    /**
     * Handles a ready document: called directly for local sources and after a successful download
     * for remote ones, except for image and XPS requests.
     */
    protected abstract void processRequest(Params params, CustomFields customFields, CustomFields headers, Bundle configure);

    /**
     * Empty by default, so image requests do nothing unless a subclass overrides it.
     */
    protected void processViewImageRequest(Message message, Params params, Bundle configure) {

    }

    protected void processViewXPSRequest(Message message, Params params, Bundle configure) {

    }

    /**
     * Reached when the source type is neither LOCAL nor REMOTE; does nothing by default.
     */
    protected void processUnknownRequest(Message message, Params params, CustomFields customFields, CustomFields headers, Bundle configure) {

    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStatusChanged(String componentId, String componentType, BasicServiceConnector.Status newStatus) {

    }

    @Override
    public void handleMessage(String alisa, String action, Message message) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each creation replaces the static manager shared by all instances.
        downloadManager = new ThinDownloadManager(1);
        serviceGroup = new AppServiceGroup(this);
        serviceGroup.addAction("RH.DOC_EVT_WATCHER"
                , DocumentsAgent.DocumentEvtWatcher.class, null, "evtWatcher", true);
        serviceGroup.start();
    }

    @Override
    public void onDestroy() {
        serviceGroup.destroy();
        super.onDestroy();
    }

    /**
     * Cancels only the tracked download and resets the shared flag and id.
     */
    public void cancelDownload() {
        showToast(getApplicationContext(), "下载已取消");
        downloadManager.cancel(downloadId);
        mDownloading.set(false);
        downloadId = -1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored because requests arrive through onReceiveMessage.
        return Service.START_STICKY;
    }

    @Override
    protected void onReceiveMessage(Message message) throws RemoteException {
        // Code 1202 cancels the current download unless query reports status 64 or 32, and returns
        // without reading the Bundle.
        if (message.what == 1202) {
            if (mDownloading.get() && downloadManager != null) {
                int status = downloadManager.query(downloadId);
                if (status != 64
                        && status != 32) {
                    downloadManager.cancel(downloadId);
                }
            }
            return;
        }

        final Bundle configure = message.getData();
        // The class loader must be set before any getParcelable call, otherwise this package's
        // Parcelable types cannot be rebuilt.
        configure.setClassLoader(Params.class.getClassLoader());

        // May be null when the caller sent no headers.
        CustomFields headers = configure.getParcelable("EDIT_FILE_HTTP_HEADERS");

        Parcelable customForm = configure.getParcelable("EDIT_FILE_FORM_FIELDS");

        // Form fields default to an empty list so the hooks get a non-null value; a supplied empty
        // list is replaced as well.
        CustomFields formFields = new CustomFields();
        if (customForm != null
                && customForm instanceof CustomFields
                && ((CustomFields) customForm).size() > 0) {
            formFields = (CustomFields) customForm;
        }

        Parcelable launcherParams = configure.getParcelable("EDIT_FILE_PARAMS");

        // Without Params under EDIT_FILE_PARAMS the message is dropped silently.
        if (launcherParams instanceof Params) {

            // Only logged; the flag has no further effect in this class.
            final boolean isDisableFunction = ((Params) launcherParams).isDisableAllActionsIfPossible();

            Log.d("软航文档组件", "文档功能" + (isDisableFunction ? "已被禁用" : "全部可用"));

            Params params = (Params) launcherParams;

            Params.SourceType sourceType = params.getSourceType();
            if (sourceType == Params.SourceType.LOCAL) {
                // 本地类型
                Log.d("软航文档组件", "WHAT:" + message.what
                        + ", IMG:1206"
                        + ", XPS:1207"
                );
                if (message.what == 1206) {
                    processViewImageRequest(message, params, configure);
                } else if (message.what == 1207) {
                    processViewXPSRequest(message, params, configure);
                } else {
                    processRequest(params, formFields, headers, configure);
                }
            } else if (sourceType == Params.SourceType.REMOTE) {
                // 当前处理的是远程的文档路径
                processRemoteRequest(message, params, formFields, headers, configure);
            } else {
                processUnknownRequest(message, params, formFields, headers, configure);
            }
        }
    }

}
