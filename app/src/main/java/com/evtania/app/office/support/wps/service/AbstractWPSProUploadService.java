/*
 * Base service that opens documents in the external editor on request and uploads them when the
 * editor reports a save. Each incoming Message passes through the final onReceiveMessage. It
 * checks that the component is enabled, reads Params, form fields and headers from the message,
 * re-registers the document broadcast receiver and rebuilds the AppServiceGroup with an uploader
 * action and an event-watcher action. It then calls the subclass's processRequest. A save
 * broadcast sends message 10990 to the uploader and sets the shared sendUpload flag, a close
 * broadcast sends 10970 to the event watcher with that flag as the modified state, and message
 * 3300 reuses the stored state instead of reading new parameters.
 */
package com.evtania.app.office.support.wps.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evtania.app.office.support.wps.receiver.DocumentActionReceiver;
import com.evtania.app.service.AbstractService;
import com.evtania.app.service.AppServiceGroup;
import com.evtania.app.service.BasicServiceConnector;
import com.evtania.app.service.ServiceListener;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.DocumentsAgent;
import com.evtania.app.support.Params;
import com.evtania.app.uploader.FileUploader;
import com.evtania.app.utils.Component;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractWPSProUploadService extends AbstractService
		implements ServiceListener {
    /**
     * The flag is static, so every instance shares it: it is set to false when a new document
     * request arrives, set to true when a save starts an upload, and reported on close.
     */
    public final static AtomicBoolean sendUpload = new AtomicBoolean(false);

	protected AppServiceGroup serviceGroup;

	protected Params mParams = null;
	protected CustomFields mFields = null;
	protected CustomFields mHeaders = null;

    private DocumentActionReceiver documentActionReceiver = null;

	private void destroyServiceGroup() {
		if (this.serviceGroup != null) {
			// 销毁其所从属的实例
			this.serviceGroup.destroy();
            this.serviceGroup = null;
		}
	}

	/**
	 * Reads the boolean "resolved" from the "LicPreConfig" preferences, defaulting to false, and
	 * broadcasts the "RH_CL" action when it is not set. Any exception is swallowed, so the request
	 * still goes ahead.
	 */
	private void rlCheck() {
		try {
			SharedPreferences pref = getSharedPreferences("LicPreConfig",
					Context.MODE_PRIVATE);
			boolean resolved = pref.getBoolean("resolved", false);
			if (!resolved) {
				Intent i = new Intent("RH_CL");
				this.sendBroadcast(i);
			}
		} catch (Exception e) {

		}
	}


    private void unregisterReceivers() {
		if (this.documentActionReceiver != null) {
			try {
				this.getApplicationContext().unregisterReceiver(documentActionReceiver);
                // The reference is cleared only after a successful unregister, so a failed attempt
                // leaves it in place for the next call.
                this.documentActionReceiver = null;
			} catch (Exception e) {
			}
		}
    }

	@Override
	public void handleMessage(String what, String sid, Message msg) {
	}


	@Override
	public void onDestroy() {
        // The receiver and the service group are released before the parent's onDestroy runs.
        unregisterReceivers();
		destroyServiceGroup();
		super.onDestroy();
	}

    protected void onReceiveCloseEvent(String filePath) {
        Bundle bundle = new Bundle();
        bundle.putString("EDIT_FILE_PATH", filePath);
        // Reports whether an upload was started since the current document was opened; for
        // example, it is false if the document is closed without a save that triggered an upload.
        bundle.putBoolean("EDIT_FILE_MODIFIED", sendUpload.get());
        this.serviceGroup.sendMessage("evtWatcher", 10970, bundle);
    }

    protected abstract void processRequest(Params pt, CustomFields fields, CustomFields headers, Message msg)
            throws RemoteException;


    @Override
    protected final void onReceiveMessage(Message msg) throws RemoteException {
        final boolean ent = Component.enabled();

        if (!ent) {
            Log.i("软航文档组件", "尚未授权移动编辑!");
            return;
        }

        final Bundle extras = msg.getData();
        if (extras == null) {
            Log.w("软航文档组件", "警告：没有提供必须的参数！");
            return;
        }
        // The flag is reset before the request is checked, so even an invalid request clears the
        // previous "modified" state.
        // Property requests (3300) act on the document already open and carry no open parameters.
        if (msg.what == 3300) {
            this.processRequest(this.mParams, this.mFields, this.mHeaders, msg);
            return;
        }
        sendUpload.set(false);

        // The bundle is given Params' class loader so the Parcelable inside it can be rebuilt.
        extras.setClassLoader(Params.class.getClassLoader());
        final Params params = extras.getParcelable("BUNDLE");

        if (params == null) {
            Log.w("软航文档组件", "错误：无效的参数类型！");
            return;
        }
        this.mParams = params;
        this.mFields = extras.getParcelable("FIELDS");
        this.mHeaders = extras.getParcelable("HEADERS");

        // 清空广播接口
        this.unregisterReceivers();

        // 注册广播接口, 用以文档保存或关闭时接收消息;
        this.registerDocumentEventsReceivers();

        // 销毁上一个AppServiceGroup实例
        destroyServiceGroup();
        // A fresh group is built for each open request once the previous one is destroyed, and its
        // actions are registered before processRequest runs.
        this.serviceGroup = new AppServiceGroup(this, this);
        this.registerSvcAction();

        // 组件屏蔽检查
        this.rlCheck();
        this.processRequest(this.mParams, this.mFields, this.mHeaders, msg);
    }



	@Override
	public void onStatusChanged(String what, String sid, BasicServiceConnector.Status state) {
	}


    protected void registerDocumentEventsReceivers() {
		Log.d("软航文档组件", "Pro Office Register Document Events Broadcast");
		this.documentActionReceiver = new DocumentActionReceiver() {
			@Override
			protected void onReceiveDocCloseBroadcast(String filePath) {
				AbstractWPSProUploadService.this.onReceiveCloseEvent(filePath);
			}

			@Override
			protected void onReceiveDocSaveBroadcast() {
				// The handler reads the fields stored by the latest open request, not a copy taken
				// when the receiver was registered.
				if (AbstractWPSProUploadService.this.mParams.getDocumentUploadAddress() == null
						&& AbstractWPSProUploadService.this.mParams.getFtpUploadingConfig() == null) {
					Log.d("RH 文档监听服务", "本地文档或没有设定上传路径");
				} else {
					if (AbstractWPSProUploadService.this.mParams.getDocMode().equals("ReadOnly")) {
						Log.d("RH 文档监听服务", "文档设定了上传路径, 但是同时设定为只读，将不能保存到远端");
					} else {
                        final Bundle data = new Bundle();
                        data.putParcelable("EDIT_FILE_PARAMS", AbstractWPSProUploadService.this.mParams);
                        data.putParcelable("EDIT_FILE_FORM_FIELDS", AbstractWPSProUploadService.this.mFields);
                        data.putParcelable("EDIT_FILE_HTTP_HEADERS", AbstractWPSProUploadService.this.mHeaders);
                        // Unlike the PE service, this bundle also says whether the local file
                        // should be deleted once the upload finishes.
                        data.putBoolean("EDIT_FILE_CLEAR", AbstractWPSProUploadService.this.mParams.isDeleteFileAfterUploadComplete());
                        AbstractWPSProUploadService.this.serviceGroup.sendMessage("uploader",
							    10990, data);
						// 标记已发起上传
                        sendUpload.set(true);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.wps.moffice.broadcast.AfterSaved");
		filter.addAction("cn.wps.moffice.broadcast.AfterClosed");
		filter.addAction("com.kingsoft.writer.back.key.down");
		filter.addAction("com.kingsoft.writer.home.key.down");
		// The receiver is registered on the application context, the same context
		// unregisterReceivers uses; the two must match for unregistering to succeed.
		this.getApplicationContext().registerReceiver(documentActionReceiver, filter);
	}


	protected void registerSvcAction() {
		this.serviceGroup.addAction("RH.UPLOADER",
				FileUploader.class, null, "uploader", true);
		this.serviceGroup.addAction("RH.DOC_EVT_WATCHER",
				DocumentsAgent.DocumentEvtWatcher.class, null,
				"evtWatcher", true);
	}


}
