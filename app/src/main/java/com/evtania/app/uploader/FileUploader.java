/*
 * Runs as a service that takes upload requests as messages, unpacks their parameters from the
 * message bundle, and starts either an FTP upload or a multipart HTTP upload through the
 * upload-service classes. It is also the status delegate of every request it starts. It reports
 * start, completion, failure and dropped requests back through a ServiceGroup with codes 10980,
 * 10981, 10982 and 10983. onCreate must run before any request is handled, because it builds that
 * group and every send helper depends on it. The group also registers watcher actions, and one of
 * them is added only when its class can be loaded at runtime.
 */
package com.evtania.app.uploader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evtania.app.service.AbstractService;
import com.evtania.app.service.AppServiceGroup;
import com.evtania.app.service.BasicServiceConnector;
import com.evtania.app.service.ServiceGroup;
import com.evtania.app.service.ServiceListener;
import com.evtania.app.support.CustomFieldKeyPair;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.DocumentsCompatAgent;
import com.evtania.app.support.FTPUploadingConfig;
import com.evtania.app.support.Params;
import com.evtania.app.support.R;
import com.evtania.app.uploadservice.MultipartUploadRequest;
import com.evtania.app.uploadservice.ServerResponse;
import com.evtania.app.uploadservice.UploadInfo;
import com.evtania.app.uploadservice.UploadNotificationConfig;
import com.evtania.app.uploadservice.UploadService;
import com.evtania.app.uploadservice.UploadStatusDelegate;
import com.evtania.app.uploadservice.ftp.FTPUploadRequest;
import com.evtania.app.uploadservice.ftp.UnixPermissions;

import java.io.File;
import java.util.Locale;

public class FileUploader extends AbstractService implements ServiceListener,
        UploadStatusDelegate {

    /**
     * Log tag shared by every log call in this class.
     */
    private final String TAG = "RH-Uploader";

    /**
     * Sent only with HTTP multipart requests; the FTP path never sets a user agent.
     */
    private static final String USER_AGENT_HTTP = "RuanHang Upload Service/1.3/fixed-length-streaming-mode(not chunked)";

    /**
     * Built in onCreate and destroyed in onDestroy; every send helper posts through it, so none of
     * them may run outside that window.
     */
    protected ServiceGroup serviceGroup;

    public FileUploader() {
        // Both fields are static, so they affect every upload in the process, and each new
        // instance overwrites the namespace with its own hash code.
        UploadService.NAMESPACE = "com.evtania.app.support" + "@" + hashCode();
        UploadService.BACKOFF_MULTIPLIER = 2;
    }

    /**
     * Does nothing; upload requests are handled in onReceiveMessage instead.
     */
    @Override
    public void handleMessage(String batchID, String groupTag, Message msg) {

    }

    @Override
    public void onCancelled(UploadInfo uploadInfo) {
        // Cancellation is reported with the same failure code 10982 as errors, so receivers can
        // only tell the two apart by the reason text.
        sendUploadFailed(uploadInfo.getUploadId(), "被用户取消");
        Log.i(TAG, "上传序列 " + uploadInfo.getUploadId() + " 被用户取消");
    }

    @Override
    public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
        // Elapsed time is divided by 1000 with integer division in the log, so 2500 ms is shown as
        // 2 s.
        sendUploadDone(uploadInfo.getUploadId(), serverResponse.getBodyAsString());
        Log.i(TAG,
              String.format(Locale.getDefault(),
                            "%1$s: 用时 %2$ds, 平均速度 %3$.2f Kbit/s. 状态码: %4$d, 服务器返回:[%5$s]",
                            uploadInfo.getUploadId(), uploadInfo.getElapsedTime() / 1000L,
                            uploadInfo.getUploadRate(),
                            serverResponse.getHttpCode(), serverResponse.getBodyAsString()
                               )
             );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This service is passed twice, once as the context and once as the listener for group
        // callbacks.
        serviceGroup = new AppServiceGroup(this, this);
        serviceGroup.addAction("RH.WPS_POST_WATCHER",
                               DocumentsCompatAgent.DocumentsCompatAgentPostWatcher.class,
                               null, "wpsPostWatcher", true);

        Class<?> pdfDocumentUploadWatcher = null;
        // The PDF watcher is looked up by name so the build may leave it out;
        // ClassNotFoundException is swallowed and the action is simply not registered.
        try {
            pdfDocumentUploadWatcher = Class.forName("com.evtania.app.pdf.PDFDocumentUploadWatcher");
        } catch (ClassNotFoundException ignored) {
        }
        if (null != pdfDocumentUploadWatcher) {
            // asSubclass throws ClassCastException, uncaught here, if the loaded class is not an
            // Android Service.
            serviceGroup.addAction("RH.PDF_POST_WATCHER",
                                   pdfDocumentUploadWatcher.asSubclass(android.app.Service.class),
                                   null, "pdfPostWatcher", true);
        }
    }

    @Override
    public void onDestroy() {
        // The group is torn down before the base service finishes destroying itself.
        serviceGroup.destroy();
        super.onDestroy();
    }

    @Override
    public void onError(UploadInfo uploadInfo, Exception exception) {
        // toString carries the exception class name as well as its message into the failure
        // reason.
        sendUploadFailed(uploadInfo.getUploadId(), exception.toString());
        Log.e(TAG, "上传序列 " + uploadInfo.getUploadId() + " 在上传中出现异常: "
                   + exception.getLocalizedMessage(), exception);
    }

    @Override
    public void onProgress(UploadInfo uploadInfo) {
        // The doubled percent sign prints a literal percent after the progress number.
        Log.d(TAG, String.format(Locale.getDefault(), "上传序列: %1$s (%2$d%%) at %3$.2f Kbit/s",
                                 uploadInfo.getUploadId(),
                                 uploadInfo.getProgressPercent(),
                                 uploadInfo.getUploadRate()));
    }

    @Override
    protected void onReceiveMessage(Message msg) throws RemoteException {
        Bundle paramsSet = msg.getData();
        if (null != paramsSet) {
            final int what = msg.what;
            // The bundle must know this class loader before getParcelable can rebuild Params and
            // CustomFields; without it, unparcelling those app classes can fail.
            paramsSet.setClassLoader(Params.class.getClassLoader());
            switch (what) {
                // Codes 10990, 10991 and 10992 all lead to the same sendUpload; only the log text
                // differs.
                case 10990:
                    Log.v(TAG, "上传服务接收到专业版应用调用请求");
                    sendUpload(paramsSet);
                    break;
                case 10991:
                    Log.v(TAG, "上传服务接收到PDF应用调用请求");
                    sendUpload(paramsSet);
                    break;
                case 10992:
                    Log.v(TAG, "上传服务接收到个人版应用调用请求");
                    sendUpload(paramsSet);
                    break;
                // Any other code is rejected with a dropped message (10983) and starts no upload.
                default:
                    Log.v(TAG, "上传服务接收无效的应用调用请求");
                    sendUploadRequestDropped("上传服务接收无效的应用调用请求");
                    break;
            }
        } else {
            Log.v(TAG, "上传服务接收到无参数的调用");
            sendUploadRequestDropped("上传服务接收到无参数的调用");
        }
    }

    /**
     * Status changes from the service group are ignored.
     */
    @Override
    public void onStatusChanged(String batchID, String groupTag, BasicServiceConnector.Status status) {

    }

    /**
     * Reads three bundle keys; the clear flag defaults to true when it is absent. If params is
     * missing, the method returns without starting an upload or sending any message.
     */
    void sendUpload(Bundle bundle) {
        CustomFields formFields = bundle.getParcelable("EDIT_FILE_FORM_FIELDS");

        Params params = bundle.getParcelable("EDIT_FILE_PARAMS");

        final boolean clearSourceDocument = bundle.getBoolean("EDIT_FILE_CLEAR", true);

        Log.d(TAG, "文件上传完毕后，"
                   + (clearSourceDocument ? "删除原始文档" : "不删除原始文档"));

        if (null != params) {
            // Auto-clear on success means the notification disappears when the upload succeeds,
            // while error notifications stay.
            UploadNotificationConfig uploadNotificationConfig = new UploadNotificationConfig()
                    .setIcon(R.drawable.ic_upload)
                    .setTitle(params.getDocumentTitle())
                    .setInProgressMessage(getString(R.string.uploading))
                    .setCompletedMessage(getString(R.string.upload_success))
                    .setErrorMessage(getString(R.string.upload_error))
                    .setAutoClearOnSuccess(true)
                    .setClearOnAction(false)
                    .setRingToneEnabled(true);

            final String presentActivityOnClickUploadNotificationClassName = params.getPresentActivityOnClickUploadNotification();

            // The click target is optional: a null or unknown class name leaves the notification
            // without a click intent.
            if (null != presentActivityOnClickUploadNotificationClassName) {
                Class<?> activityClassOfClickIntent = null;
                try {
                    activityClassOfClickIntent = Class.forName(presentActivityOnClickUploadNotificationClassName);
                } catch (ClassNotFoundException ignored) {

                }

                if (null != activityClassOfClickIntent) {
                    Intent intent = new Intent(FileUploader.this, activityClassOfClickIntent);
                    uploadNotificationConfig.setClickIntent(intent);
                }
            }

            // The choice rests only on the params flag; both branches get the same notification
            // config and clear flag.
            if (params.isUploadToFTPServer()) {
                uploadToFTPServer(params, formFields, uploadNotificationConfig, clearSourceDocument);
            } else {
                normalUpload(params, formFields, uploadNotificationConfig, clearSourceDocument);
            }
        }
    }


    private void uploadToFTPServer(Params params, CustomFields formFields, UploadNotificationConfig uploadNotificationConfig, boolean clearSourceDocument) {
        // The FTP config is read without a null check, so a request flagged for FTP must carry
        // one.
        FTPUploadingConfig ftpUploadingConfig = params.getFtpUploadingConfig();

        FTPUploadRequest ftpUploadRequest = new FTPUploadRequest(FileUploader.this,
                                                                 ftpUploadingConfig.getServerAddress(), ftpUploadingConfig.getServerPort())
                .setUsernameAndPassword(ftpUploadingConfig.getLogin(), ftpUploadingConfig.getPassword())
                .setMaxRetries(params.getDocumentUploadFailedRetryTimes())
                .setNotificationConfig(uploadNotificationConfig)
                .useCompressedFileTransferMode(true)
                .setAutoDeleteFilesAfterSuccessfulUpload(clearSourceDocument);

        try {
            // The local file is queued for the configured server folder, and directories created
            // there get the configured Unix permissions.
            ftpUploadRequest.addFileToUpload(params.getDocumentLocalAddress(),
                                             ftpUploadingConfig.getServerFolder(), new UnixPermissions(ftpUploadingConfig.getCreatedDirectoriesPermissions()));
        } catch (Exception pathNotFoundException) {
            String uploadId = null;
            // No upload exists yet, so the failure is reported with a null batch id.
            sendUploadFailed(uploadId, pathNotFoundException.toString());
            return;
        }
        String uploadId = null;
        try {
            // The id is assigned only if startUpload returns; if it throws, the failure is sent
            // with a null id.
            uploadId = ftpUploadRequest.setDelegate(this).startUpload();
            sendUploadOnStart(uploadId, params);

        } catch (Exception malformedURLException) {
            sendUploadFailed(uploadId, malformedURLException.toString());
        }
    }

    private void normalUpload(Params params, CustomFields formFields, UploadNotificationConfig uploadNotificationConfig, boolean clearSourceDocument) {
        String uploadId = null;
        try {
            // Fixed-length streaming sends the body with a known length instead of chunked
            // transfer, matching the user agent text.
            MultipartUploadRequest uploadRequest = new MultipartUploadRequest(FileUploader.this,
                                                                              params.getDocumentUploadAddress())    //文档上传地址
                    .setNotificationConfig(uploadNotificationConfig)
                    .setCustomUserAgent(USER_AGENT_HTTP)
                    .setAutoDeleteFilesAfterSuccessfulUpload(clearSourceDocument)
                    .setUsesFixedLengthStreamingMode(true)
                    .setMaxRetries(params.getDocumentUploadFailedRetryTimes())
                    .setUtf8Charset();

            //1. ------- 构造需要上传的文件对象 ---------//
            File file = new File(params.getDocumentLocalAddress());
            // Default file field name; Domino servers need "%%File.1" instead.
            String fileFormName = "fileUpload";
            try {
                if (params.isUploadToDominoServer()) {
                    //Domino 服务器使用的文件表单项名称
                    fileFormName = "%%File.1";
                }
                uploadRequest.addFileToUpload(file.getAbsolutePath(), fileFormName); //文档文件的表单项名称
            } catch (Exception malformedURLException) {
                Log.e(TAG, "构建上传文件失败: " + malformedURLException.getMessage(), malformedURLException);
                // Here uploadId is still null, so the receiver gets a failure without a batch id.
                sendUploadFailed(uploadId, "构建上传文件失败: " + malformedURLException.getMessage());
                return;
            }

            //2. ------- 原始文件名称域 ---------//
            if (params.isUploadToDominoServer()) {
                // Domino servers also receive the document title under "%%Detach".
                uploadRequest.addParameter("%%Detach", params.getDocumentTitle());
            }
            // originalFileName carries the local file name, while fileName and documentName carry
            // the document title.
            uploadRequest.addParameter("originalFileName", file.getName());

            //3. ------- 文档名域`fileName`、“documentName”、“documentFrom"的域名 ---------//
            uploadRequest.addParameter("fileName", params.getDocumentTitle());
            uploadRequest.addParameter("documentName", params.getDocumentTitle());
            uploadRequest.addParameter("documentFrom", params.getDocumentRemoteAddress());

            //4. ------- 自定义表单域 ---------//
            if (null != formFields) {
                // Custom fields are added after the fixed ones, in list order.
                for (CustomFieldKeyPair kvPair : formFields.fieldsList) {
                    uploadRequest.addParameter(kvPair.getKey(), kvPair.getValue());
                }
            }

            // Logs how many files are queued, which is one on this path, not a byte length.
            Log.d(TAG, "文件长度: " + uploadRequest.getParams().getFiles().size());
            // Setting this service as delegate routes progress, completion, error and cancel
            // callbacks to the methods above.
            uploadId = uploadRequest.setDelegate(FileUploader.this).startUpload();
            sendUploadOnStart(uploadId, params);
        } catch (Exception e) {
            // Any failure while building the request, such as a malformed upload address, ends
            // here; uploadId is null unless startUpload had already returned.
            sendUploadFailed(uploadId, e.toString());
        }
    }

    private void sendUploadDone(String uploadId, String response) {
        Bundle bundle = new Bundle();
        bundle.putString("BATCH_ID", uploadId);
        bundle.putString("RESPONSE", response);
        // Completion message: the batch id plus the raw server response body.
        serviceGroup.sendMessage(10981, bundle);
    }

    private void sendUploadFailed(String uploadId, String failedReason) {
        Bundle bundle = new Bundle();
        bundle.putString("BATCH_ID", uploadId);
        bundle.putString("FAILED_REASON", failedReason);
        // Failure message; the batch id may be null when the upload never started.
        serviceGroup.sendMessage(10982, bundle);
    }

    private void sendUploadOnStart(String uploadId, Params params) {
        Bundle bundle = new Bundle();
        bundle.putString("PATH", params.getDocumentLocalAddress());
        bundle.putString("TITLE", params.getDocumentTitle());
        // The URL comes from buildUploadAddress, not directly from the document upload address
        // used for HTTP requests.
        bundle.putString("URL", params.buildUploadAddress());
        bundle.putString("BATCH_ID", uploadId);
        // Start message, sent only after startUpload has returned an id.
        serviceGroup.sendMessage(10980, bundle);
    }

    private void sendUploadRequestDropped(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("REASON", reason);
        // Sent for requests that carry no bundle or an unknown code; it holds only a reason, with
        // no batch id.
        serviceGroup.sendMessage(10983, bundle);
    }

}
