/*
 * Base service that watches the external editor's document broadcasts and hands saved documents to
 * a file uploader. onCreate registers the receiver and starts an AppServiceGroup with an
 * "uploader" action. The parent class calls processRequest for each request, and it stores weak
 * references to that request's Params, form fields and headers. A later save broadcast reads those
 * references and sends message 10992 to the uploader, but only if an upload target is set and the
 * mode is not "ReadOnly". Close broadcasts go to the subclass's onReceiveCloseEvent, and onDestroy
 * unregisters the receiver and destroys the group.
 */
package com.evtania.app.office.support.wps.service;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtania.app.office.support.wps.receiver.DocumentActionReceiver;
import com.evtania.app.service.AppServiceGroup;
import com.evtania.app.service.BasicServiceConnector;
import com.evtania.app.support.AbstractFileService;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.Params;
import com.evtania.app.uploader.FileUploader;

import java.lang.ref.WeakReference;

public abstract class AbstractWPSPEUploadService extends AbstractFileService {

    protected AppServiceGroup serviceGroup;

    /**
     * Weak references let the request objects be collected, and once the Params object is gone a
     * save broadcast does nothing.
     */
    protected WeakReference<Params> mParams = null;
    protected WeakReference<CustomFields> mFields = null;
    protected WeakReference<CustomFields> mHeaders = null;

    private DocumentActionReceiver documentActionReceiver = null;


    /**
     * 监听文档保存或关闭事件广播: 文档保存时, 若设定了上传路径且不是只读模式,
     * 则交给 Uploader 上传文档.
     */
    private void registerReceivers() {
        Log.d("软航文档组件", "PE Office Register Document Events Broadcast");
        documentActionReceiver = new DocumentActionReceiver() {
            @Override
            protected void onReceiveDocCloseBroadcast(String filePath) {
                AbstractWPSPEUploadService.this.onReceiveCloseEvent(filePath);
            }

            @Override
            protected void onReceiveDocSaveBroadcast() {
                // A null here means either no request has been processed yet or the Params object
                // was collected, and in both cases the save is ignored.
                Params pt = mParams == null ? null : mParams.get();
                if (pt != null) {
                    // An upload needs either a document upload address or an FTP configuration;
                    // with neither, the document is treated as local.
                    if (pt.getDocumentUploadAddress() == null && pt.getFtpUploadingConfig() == null) {
                        Log.d("RH 文档监听服务", "本地文档或没有设定上传路径");
                    } else {
                        if (pt.getDocMode().equals("ReadOnly")) {
                            Log.d("RH 文档监听服务", "文档设定了上传路径, 但是同时设定为只读，将不能保存到远端");
                        } else {
                            final Bundle data = new Bundle();
                            data.putParcelable("EDIT_FILE_PARAMS", pt);
                            // Fields and headers are read from their weak references at send time,
                            // so they go into the bundle as null if they were collected.
                            data.putParcelable("EDIT_FILE_FORM_FIELDS", mFields.get());
                            data.putParcelable("EDIT_FILE_HTTP_HEADERS", mHeaders.get());
                            AbstractWPSPEUploadService.this.serviceGroup.sendMessage("uploader", 10992, data);
                        }
                    }
                }
            }
        };
        // The receiver listens for the after-saved and after-closed broadcasts and for the
        // editor's back-key and home-key events; DocumentActionReceiver decides which callback
        // each one reaches.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.wps.moffice.broadcast.AfterSaved");
        filter.addAction("cn.wps.moffice.broadcast.AfterClosed");
        filter.addAction("com.kingsoft.writer.back.key.down");
        filter.addAction("com.kingsoft.writer.home.key.down");
        registerReceiver(documentActionReceiver, filter);
    }


    private void unregisterReceivers() {
        if (documentActionReceiver != null) {
            // Unregistering a receiver that is not registered throws, so any exception is dropped
            // and teardown continues.
            try {
                unregisterReceiver(documentActionReceiver);
            } catch (Exception e) {

            }
        }
    }

    protected abstract void onReceiveCloseEvent(String filePath);

    @Override
    public void handleMessage(String what, String sid, Message msg) {
    }

    @Override
    public void onStatusChanged(String what, String sid, BasicServiceConnector.Status state) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceivers();
        serviceGroup = new AppServiceGroup(this, this);
        serviceGroup.addAction("RH.UPLOADER", FileUploader.class, null, "uploader");
        serviceGroup.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        if (serviceGroup != null) {
            serviceGroup.destroy();
        }
    }

    @Override
    protected void processRequest(final Params pt, final CustomFields fields, final CustomFields headers, final Bundle extras) {
        this.mParams = new WeakReference<>(pt);
        this.mFields = new WeakReference<>(fields);
        this.mHeaders = new WeakReference<>(headers);
    }
}
