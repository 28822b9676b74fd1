/*
 * Binds an office AIDL service for each request and, once it is attached, opens an existing local
 * file or creates a new one on a background thread. processRequest answers property queries (what
 * 3300) at once; every other request rebuilds the connector in initWPSAIDLServiceConnector, whose
 * status callback posts a Runnable that dispatches on msg.what to processLocalRequest or
 * processCreateNewRequest. Those start a DocLoader thread that snapshots mParams and the
 * connector's OfficeService, builds a launch Intent with getOpenIntent, and hands the returned
 * interface to the subclass through onCreateService. Start, open and failure events go to the
 * "evtWatcher" action, and a failure or close clears the stored file session id.
 */
package com.evtania.app.office.support.wps.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.wps.moffice.service.OfficeService;

import com.evtania.app.office.support.wps.controller.CryptoAction;
import com.evtania.app.service.AIDLServiceConnectorImpl;
import com.evtania.app.service.BasicServiceConnector;
import com.evtania.app.service.ServiceStatusCallback;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.Params;
import com.evtania.app.utils.RandomStringUtils;
import com.evtania.app.utils.SystemHelper;

import java.io.File;
import java.io.IOException;

public abstract class WPSProConnectionService extends AbstractWPSProUploadService {

    /**
     * Replaced on every non-property request; the loaders and serviceBound read it to decide
     * whether the service is still bound.
     */
    protected WPSAIDLServiceConnector wpsProConnector;

    private boolean modified = false;

    /**
     * Registers the option and event-watcher actions, drops and disconnects any earlier connector,
     * then installs a fresh one whose callback posts onConnectionEstablished when the status
     * becomes ATTACHED or BOUND_IGNORE. Exceptions are printed and swallowed, so a failure here
     * may leave the request without a dispatch and the caller is not told.
     */
    private void initWPSAIDLServiceConnector(final Runnable onConnectionEstablished) {
        try {
            serviceGroup.addAction("RH.KT_OPTION_SVC", WPSProOptionCommandService.class, null, "kt_option", true);
            serviceGroup.addAction("RH.WPS_EVT_WATCHER", DocumentsAgent.DocumentEvtWatcher.class, null, "evtWatcher", true);

            // Removing the old connector from the group before disconnecting it keeps the group
            // from managing a connector that is no longer connected.
            if(null != wpsProConnector) {
                serviceGroup.removeServiceConnector(wpsProConnector);
                wpsProConnector.disconnect();
                wpsProConnector = null;
            }
            wpsProConnector = new WPSAIDLServiceConnector(getApplicationContext());
            wpsProConnector.setStatusCallback(new ServiceStatusCallback() {
                @Override
                public void onStatusChanged(BasicServiceConnector.Status newStatus) {
                    if(BasicServiceConnector.Status.ATTACHED == newStatus ||
                            BasicServiceConnector.Status.BOUND_IGNORE == newStatus) {
                        if (null != onConnectionEstablished) {
                            // new Handler() binds to the Looper of the thread delivering the
                            // status change, so that thread must have one; posting runs the
                            // dispatch after the status handler has returned.
                            final Handler uiHandler = new Handler();
                            uiHandler.post(onConnectionEstablished);
                        }
                    }
                }
            });
            serviceGroup.addServiceConnector(wpsProConnector, true);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact, case-sensitive match against four modes; docMode must not be null because equals is
     * called on it, which is why getOpenIntent checks for null first.
     */
    public static boolean isValidDocMode(String docMode) {
        return docMode.equals("ReadMode") || docMode.equals("Normal") || docMode.equals("ReadOnly") || docMode.equals("EditMode");
    }

    /**
     * Starts the creator thread only while bound; otherwise it logs and returns, with no failure
     * event sent.
     */
    private void processCreateNewRequest() {
        if(null != wpsProConnector && wpsProConnector.isBound()) {
            final AsyncDocumentCreator task = new AsyncDocumentCreator();
            task.start();
        } else {
            Log.e("示例文档组件", "错误：文档服务未就绪");
        }
    }

    /**
     * Same guard as the create path, but starts the loader that opens an existing local file.
     */
    private void processLocalRequest() {
        if(null != wpsProConnector && wpsProConnector.isBound()) {
            final AsyncDocLoader task = new AsyncDocLoader();
            task.start();
        } else {
            Log.e("示例文档组件", "错误：文档服务未就绪");
        }
    }

    /**
     * Returns false whenever no CryptoAction can be resolved, so files are treated as plain unless
     * an implementation is configured.
     */
    protected boolean checkEncryption(String instanceId, String uri) {
        final CryptoAction cryptoAction = resolveCrypto();
        return null != cryptoAction && cryptoAction.isFileEncrypted(getApplicationContext(), uri, instanceId);
    }

    /**
     * Removes the WPS_SET_FILE_ID key from the FileSessionId preferences; called on close and on
     * every open failure reported through sendOpenFailedEvent.
     */
    protected void clearFileSessionId() {
        final SharedPreferences sp = getSharedPreferences("FileSessionId", Context.MODE_PRIVATE);
        sp.edit().remove("WPS_SET_FILE_ID").apply();
    }

    /**
     * Builds the VIEW intent for the first installed office package found, with an options bundle
     * and the file URI; returns null when none is installed, and the loaders then open nothing.
     */
    protected Intent getOpenIntent(final Context context, final Params params) {

        // A substring test on the literal, so "doc", "xls" and "ppt" pass while "docx" throws; a
        // null file type throws from contains.
        if(!"ppt|xls|doc".contains(params.getFileType())) throw
                new RuntimeException("invalid file type:" + params.getFileType());

        final Bundle bundle = new Bundle();

        // Falls back to "Normal" when the requested mode is null or not one of the four accepted
        // by isValidDocMode.
        String docMode = "Normal";

        if( params.getDocMode() != null && isValidDocMode(params.getDocMode()) ) {
            docMode = params.getDocMode();
        }

        bundle.putString("OpenMode", docMode);
        bundle.putBoolean("SendSaveBroad", true);
        bundle.putBoolean("SendCloseBroad", true);
        bundle.putBoolean("ClearBuffer", false);
        bundle.putBoolean("ClearTrace", true);
        bundle.putBoolean("ClearFile", false);
        bundle.putBoolean("ShowReviewingPaneRightDefault", false);
        bundle.putBoolean("CacheFileInvisible", true);
        bundle.putString("ThirdPackage", this.getPackageName());

        final SharedPreferences sp = context.getSharedPreferences("PRODUCT_SERIAL", Context.MODE_PRIVATE);
        // Forwards the stored value2 from PRODUCT_SERIAL, or "-1" when nothing has been stored.
        String sp2 = sp.getString("value2", "-1");
        bundle.putString("SerialNumberOther", sp2);

        // Revise mode overrides the ShowReviewingPaneRightDefault false written above with the
        // caller's panel choice.
        if (params.isEnterReviseMode()){
            bundle.putBoolean("EnterReviseMode", true);
            bundle.putBoolean("ShowReviewingPaneRightDefault", params.isShowReviewPanel());
        }

        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");

        // Packages are probed in this fixed order and the first available one wins; each one is
        // launched through the same PreStartActivity2 class.
        if (SystemHelper.isPackageAvailable(context,"cn.wps.moffice_ent")) {
            intent.setClassName("cn.wps.moffice_ent", "cn.wps.moffice.documentmanager.PreStartActivity2");
        }
        else if (SystemHelper.isPackageAvailable(context,"cn.wps.moffice")) {
            intent.setClassName("cn.wps.moffice", "cn.wps.moffice.documentmanager.PreStartActivity2");
        } else if (SystemHelper.isPackageAvailable(context,"cn.wps.moffice_eng")) {
            intent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");
        } else if (SystemHelper.isPackageAvailable(context,"com.kingsoft.moffice_ent")) {
            intent.setClassName("com.kingsoft.moffice_ent", "cn.wps.moffice.documentmanager.PreStartActivity2");
        } else if (SystemHelper.isPackageAvailable(context,"com.kingsoft.moffice_pro")) {
            intent.setClassName("com.kingsoft.moffice_pro", "cn.wps.moffice.documentmanager.PreStartActivity2");
        } else if (SystemHelper.isPackageAvailable(context,"com.kingsoft.moffice_pro_hw")) {
            intent.setClassName("com.kingsoft.moffice_pro_hw", "cn.wps.moffice.documentmanager.PreStartActivity2");
        } else {
            Log.e("示例文档组件", "错误: wps可能未安装");
            return null;
        }

        intent.putExtras(bundle);
        if(null != params.getDocumentLocalAddress()) {
            final File documentFile = new File(params.getDocumentLocalAddress());
            intent.setData(Uri.fromFile(documentFile));
        }
        return intent;
    }

    protected abstract boolean isDocumentOpened();

    protected abstract void onCreateService(final IInterface office);

    protected abstract void returnInternalProperties(final String propertyName, final Bundle outBundle, final Messenger replyTo) throws RemoteException;

    /**
     * A Handler on the current thread serves only as a Message source, so the caller needs a
     * Looper; the message goes straight to replyTo, and a dead receiver surfaces as
     * RemoteException.
     */
    protected void sendMessageByInternalService(final int what, final Bundle data,
                                                final Messenger replyTo) throws RemoteException {
        final Handler messageHandler = new Handler();
        final Message messageToReply = messageHandler.obtainMessage();
        messageToReply.what = what;

        messageToReply.setData(data);
        replyTo.send(messageToReply);
    }

    /**
     * Runs the parent's close handling first, then forgets the file session id.
     */
    @Override
    protected void onReceiveCloseEvent(String uri) {
        super.onReceiveCloseEvent(uri);
        clearFileSessionId();
    }

    /**
     * Property requests are answered directly; all others rebuild the connection and dispatch only
     * after it attaches.
     */
    @Override
    protected void processRequest(final Params params, final CustomFields fields,
                                  final CustomFields headers, final Message msg) throws RemoteException {

        final int what = msg.what;

        final Messenger replyTo = msg.replyTo;

        final Bundle messageBundle = msg.getData();

        if(what == 3300) {
            // The property name comes from WPS_PROP_ACT; when it is missing the request is dropped
            // with no reply.
            final String uri = messageBundle.getString("WPS_PROP_ACT", null);
            if(null != uri) {
                returnInternalProperties(uri, messageBundle, replyTo);
            }
            return;
        }

        // Even an unknown what causes a rebind before the warning is logged, because the switch
        // runs only from the connection callback.
        initWPSAIDLServiceConnector(new Runnable() {
            @Override
            public void run() {
                // 1101 opens an existing file and 1102 creates a new one; both read mParams when
                // the loader is constructed.
                switch (what) {
                    case 1101: {
                        processLocalRequest();
                        break;
                    }
                    case 1102: {
                        processCreateNewRequest();
                        break;
                    }
                    default: {
                        Log.w("示例文档组件", "请提供确切的请求类型！");
                    }
                }
            }
        });
    }

    /**
     * Reads a class name from the kt.crypto_impl meta-data entry, loads it with this class's
     * loader and instantiates it through its no-argument constructor. Missing meta-data, a class
     * that cannot be loaded, or a type that is not a CryptoAction all yield null; nothing is
     * cached, so each call repeats the lookup.
     */
    CryptoAction resolveCrypto() {
        CryptoAction cryptoAction = null;
        try {
            final PackageManager packageManager = getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = applicationInfo.metaData;
            final String cryptoImpl = metaData.getString("kt.crypto_impl", null);
            if (null != cryptoImpl) {
                final Object impl = getClass().getClassLoader().loadClass(cryptoImpl).newInstance();
                if (impl instanceof CryptoAction) {
                    cryptoAction = (CryptoAction) impl;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return cryptoAction;
    }

    /**
     * Sends code 10972 to evtWatcher with the application and document type; subclasses call it
     * once a document has loaded.
     */
    protected void sendOpenEvent(int app, String type) {
        final Bundle data = new Bundle();
        data.putInt("ApplicationType", app);
        data.putString("DocType", type);
        serviceGroup.sendMessage("evtWatcher", 10972, data);
    }

    /**
     * Sends code 10973 with the error text, then clears the session id so a failed open leaves no
     * stale id behind.
     */
    protected void sendOpenFailedEvent(final int app, final String type, final String message) {
        final Bundle data = new Bundle();
        data.putInt("ApplicationType", app);
        data.putString("DocType", type);
        data.putString("EDIT_FILE_OPEN_FAILED_EXCEPTION", message);
        serviceGroup.sendMessage("evtWatcher", 10973, data);

        clearFileSessionId();
    }

    /**
     * Sends code 10971 with the path and an encryption flag; because checkEncryption resolves
     * CryptoAction anew, this does reflection and file checks on the loader thread.
     */
    protected void sendStartOpenEvent(int app, String type, String instanceId, String tempLocalUri) {
        final Bundle data = new Bundle();
        data.putInt("ApplicationType", app);
        data.putString("DocType", type);
        data.putString("EDIT_FILE_PATH", tempLocalUri);
        data.putBoolean("DocEncryption", checkEncryption(instanceId, tempLocalUri));
        serviceGroup.sendMessage("evtWatcher", 10971, data);
    }

    protected boolean serviceBound() {
        return null != wpsProConnector && wpsProConnector.isBound();
    }

    /**
     * Binds the pro office service, keeps the OfficeService stub obtained from the binder while
     * connected, clears it on close or crash, and forwards status changes to one callback.
     */
    private class WPSAIDLServiceConnector extends AIDLServiceConnectorImpl {

        private OfficeService officeService = null;

        private ServiceStatusCallback statusCallback;

        WPSAIDLServiceConnector(final Context context) {
            super(context,
                    "cn.wps.moffice.service.ProOfficeService",
                    null,
                    "com.kingsoft.moffice_pro",
                    "OfficePro");
        }

        @Override
        public void beforeConnect(final Intent intent) {
            // The bind intent carries DisplayView=true whenever an intent is supplied.
            if(null != intent) {
                intent.putExtra("DisplayView", true);
            }
        }

        /**
         * Binding is checked once, right after super.connect(); if it is not yet bound, a failure
         * event is sent one second later without checking again, using mParams as it stands at
         * that moment.
         */
        @Override
        public void connect() {
            super.connect();
            if(!isBound()) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendOpenFailedEvent(mParams.getDocType(),
                                null == mParams.getRawFileType() ? "unknown" :
                                        mParams.getRawFileType().name(),
                                "文档服务无法绑定！( WPS是否安装? )");
                    }
                }, 1000L);
            }
        }

        /**
         * Null until a connection is established and again after it closes or crashes.
         */
        OfficeService getOfficeService() {
            return this.officeService;
        }

        @Override
        public void onConnectionClosed() {
            super.onConnectionClosed();
            this.officeService = null;
        }

        @Override
        public void onConnectionCrashed() {
            super.onConnectionCrashed();
            this.officeService = null;
        }

        @Override
        public void onConnectionEstablished(final ComponentName className, final IBinder service) {
            super.onConnectionEstablished(className, service);
            // Wraps the raw binder in the OfficeService proxy that the loaders call.
            this.officeService = OfficeService.Stub.asInterface(service);
        }

        /**
         * Does nothing unless a callback has been set; initWPSAIDLServiceConnector sets it before
         * the connector is added to the group.
         */
        @Override
        public void onStatusChanged(BasicServiceConnector.Status newStatus) {
            if(null != this.statusCallback) {
                this.statusCallback.onStatusChanged(newStatus);
            }
        }

        void setStatusCallback(ServiceStatusCallback callback) {
            this.statusCallback = callback;
        }
    }

    /**
     * Snapshots mParams and the current OfficeService on the calling thread, so later connector
     * replacement does not change what a running loader uses.
     */
    abstract class DocLoader extends Thread {

        final Params loaderParams;

        final OfficeService loaderOffice;

        DocLoader() {
            this.loaderParams = mParams;
            this.loaderOffice = null != wpsProConnector ? wpsProConnector.getOfficeService() : null;
            // Null parameters produce a failure event with type -1 and an exception from the
            // constructor, so the thread is never started.
            if (this.loaderParams == null) {
                sendOpenFailedEvent(-1, "unknown", "invalid parameters: null");
                throw new RuntimeException("invalid parameters: null");
            }
        }
    }

    class AsyncDocumentCreator extends DocLoader {

        AsyncDocumentCreator() {
            super();
        }

        @Override
        public void run() {
            // Binding is checked again at run time because the connection may have dropped since
            // the thread was constructed.
            if(null != wpsProConnector && wpsProConnector.isBound()) {
                try {
                    // The start event goes out before the new file exists, with the address the
                    // caller supplied.
                    sendStartOpenEvent(loaderParams.getDocType(),
                            null == loaderParams.getRawFileType() ? "unknown" :
                                    loaderParams.getRawFileType().name(), loaderParams.getUniqueIdentifier(),
                            loaderParams.getDocumentLocalAddress());
                    final Intent openIntent = getOpenIntent(getApplicationContext(), loaderParams);
                    if (null != openIntent) {
                        IInterface ins;

                        String fileName = loaderParams.getDocumentTitle();
                        // Example: title "Report" and file type "doc" give a path like
                        // <cache>/AbcDefGhi_Report.doc; the nine random letters keep repeated
                        // titles apart.
                        final String newFilePath = SystemHelper.getCacheFolder() + File.separator +
                                RandomStringUtils.randomAlphabetic(9) + "_" + fileName + "." + loaderParams.getFileType();
                        final File newFile = new File(newFilePath);
                        // An existing file is removed first; a failed delete throws
                        // IllegalAccessError, which the RemoteException handler below does not
                        // catch, so it ends the thread.
                        if (newFile.exists()) {
                            if (!newFile.delete()) {
                                throw new IllegalAccessError("io error, not writable");
                            }
                        }

                        // If creation fails, a failure event with the IO message is sent and
                        // nothing is opened.
                        try {
                            newFile.createNewFile();
                        } catch (IOException e) {
                            sendOpenFailedEvent(loaderParams.getDocType(),
                                    null == loaderParams.getRawFileType() ? "unknown" :
                                            loaderParams.getRawFileType().name(),
                                    e.getMessage());
                            e.printStackTrace();
                            return;
                        }

                        ins = null;

                        // loaderParams is the same object as mParams, so the new path is visible
                        // to the rest of the service.
                        loaderParams.setDocumentLocalAddress(newFilePath);

                        // The create type picks the call; each plain and _X pair maps to the same
                        // method, and any other type leaves ins null so onCreateService is not
                        // called.
                        if (loaderParams.getCreateType().equals("CREATE_SS") || loaderParams.getCreateType().equals("CREATE_SS_X"))
                            ins = loaderOffice.newWorkbook(newFilePath, openIntent);
                        else if (loaderParams.getCreateType().equals("CREATE_WP") || loaderParams.getCreateType().equals("CREATE_WP_X"))
                            ins = loaderOffice.newDocument(newFilePath, openIntent);
                        else if (loaderParams.getCreateType().equals("CREATE_PG") || loaderParams.getCreateType().equals("CREATE_PG_X"))
                            ins = loaderOffice.newPresentation(newFilePath, openIntent);

                        // The subclass keeps only the interface type it handles.
                        if (null != ins) {
                            onCreateService(ins);
                        }
                    }
                } catch (final RemoteException e) {
                    e.printStackTrace();
                    sendOpenFailedEvent(loaderParams.getDocType(),
                            null == loaderParams.getRawFileType() ? "unknown" :
                                    loaderParams.getRawFileType().name(),
                            e.getMessage());
                }
            } else {
                Log.e("示例文档组件", "已断开与WPS专业版文档服务的连接");
            }
        }
    }

    class AsyncDocLoader extends DocLoader {

        AsyncDocLoader() {
            super();
        }

        @Override
        public void run() {
            // Same binding re-check as the creator, here before opening the file at its existing
            // local address.
            if(null != wpsProConnector && wpsProConnector.isBound()) {
                sendStartOpenEvent(loaderParams.getDocType(),
                        null == loaderParams.getRawFileType() ? "unknown" :
                                loaderParams.getRawFileType().name(), loaderParams.getUniqueIdentifier(),
                        loaderParams.getDocumentLocalAddress());
                try {
                    final Intent openIntent = getOpenIntent(getApplicationContext(), loaderParams);
                    if(null != openIntent) {
                        IInterface _tmpInterface;
                        final String localUri = loaderParams.getDocumentLocalAddress();
                        _tmpInterface = null;
                        // Only exact "doc", "xls" or "ppt" open anything; a type such as "xl"
                        // passes getOpenIntent's substring test yet matches no branch here.
                        if (loaderParams.getFileType().equals("doc")) {
                            _tmpInterface =
                                    (loaderOffice.getDocuments()).openDocument(localUri, "", openIntent);
                        } else if (loaderParams.getFileType().equals("xls")) {
                            _tmpInterface =
                                    (loaderOffice.getWorkbooks()).openBookEx(localUri, "", openIntent);
                        } else if (loaderParams.getFileType().equals("ppt")) {
                            _tmpInterface =
                                    (loaderOffice.getPresentations()).openPresentation(localUri, "", openIntent);
                        }
                        // A null result from the open call is ignored, so no open event follows.
                        if(null != _tmpInterface) onCreateService(_tmpInterface);
                    }
                } catch (final RemoteException e) {
                    e.printStackTrace();
                    sendOpenFailedEvent(loaderParams.getDocType(),
                            null == loaderParams.getRawFileType() ? "unknown" :
                                    loaderParams.getRawFileType().name(), e.getMessage());
                }
            } else {
                Log.e("示例文档组件", "已断开与WPS专业版文档服务的连接");
            }
        }
    }

}
