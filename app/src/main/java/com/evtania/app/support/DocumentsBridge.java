/*
 * Binds a product-dependent set of document services through an AppServiceGroup and relays every
 * service message and status change to a list of internal listeners. It also announces attach and
 * detach events as system broadcasts. The constructor picks the actions from the product and only
 * then starts the group. Each targeted send method first asks the group whether that component's
 * connector is bound, and logs an error instead of sending when it is not.
 */
package com.evtania.app.support;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtania.app.office.support.pdf.service.PDFFileService;
import com.evtania.app.office.support.wps.service.WPSPersonalFileService;
import com.evtania.app.office.support.wps.service.WPSProDocumentService;
import com.evtania.app.office.support.wps.service.WPSProFileCommandService;
import com.evtania.app.office.support.wps.service.WPSProOptionCommandService;
import com.evtania.app.office.support.wps.service.WPSProPresentationService;
import com.evtania.app.office.support.wps.service.WPSProWorkbookService;
import com.evtania.app.service.AppServiceGroup;
import com.evtania.app.service.BasicServiceConnector;
import com.evtania.app.service.ServiceConnector;
import com.evtania.app.service.ServiceListener;
import com.evtania.app.support.appcompat.Product;
import com.evtania.app.support.components.ContextCallback;

import java.util.LinkedList;

/**
 * 根据产品类型绑定文档服务, 并将服务消息和状态变化转发给内部监听器
 */
public final class DocumentsBridge implements ServiceListener {
	private static final String TAG                             = "NTKO Documents Bridge";
	/**
	 * Listeners are called in insertion order. addInternalServiceListeners keeps nulls and
	 * duplicates out, but getInternalServiceListeners returns this same list, so callers can add
	 * entries that skip those checks.
	 */
	private              LinkedList<ServiceListener> internalServiceListeners = new LinkedList<>();
	private              Product                product              = null;
	private              AppServiceGroup        serviceGroup         = null;

	/**
	 * Requires a non-null Context and throws RuntimeException otherwise. product must be assigned
	 * before addActions, because that method branches on it.
	 */
	DocumentsBridge(ContextCallback contextContainer, Product product) {
		if (contextContainer.getContext() == null) {
			throw new RuntimeException("Context is Null!");
		}

		this.product = product;
		// The bridge registers itself as the group's ServiceListener, so all group callbacks
		// arrive in handleMessage and onStatusChanged below.
		serviceGroup = new AppServiceGroup(contextContainer.getContext(), this);
		addActions();
		// Started only after addActions, so every action for the product is already registered
		// when the group begins binding.
		serviceGroup.start();
	}

	/**
	 * Each addAction pairs an action string and service class with an optional package and a
	 * component name; that name is the key later passed to getService and sendMessage. For
	 * example, PDF_STANDALONE registers only pdf_document, and OFFICE_STARTUP_PDF registers
	 * pdf_document plus kt_personal_document. Any other product, including null, falls to the last
	 * branch and registers five kt_* components plus pdf_document.
	 */
	private void addActions() {
		if (Product.PDF_STANDALONE == this.product) {
			serviceGroup.addAction("RH.PDF_DOC_SVC", PDFFileService.class, null, "pdf_document");
		} else if (Product.OFFICE_STARTUP == this.product) {
			// Only this branch passes a package name ("com.evtania.app.office"); every other action
			// passes null.
			serviceGroup.addAction("RH.KT_PERSONAL_FILE_SVC", WPSPersonalFileService.class, "com.evtania.app.office", "kt_personal_document");
		} else if (Product.OFFICE_STARTUP_PDF == this.product) {
			serviceGroup.addAction("RH.PDF_DOC_SVC", PDFFileService.class, null, "pdf_document")
					.addAction("RH.KT_PERSONAL_FILE_SVC", WPSPersonalFileService.class, null, "kt_personal_document");
		} else {
			serviceGroup.addAction("RH.KT_DOC_SVC", WPSProDocumentService.class, null, "kt_document")
					.addAction("RH.KT_PPT_SVC", WPSProPresentationService.class, null, "kt_presentation")
					.addAction("RH.KT_XLS_SVC", WPSProWorkbookService.class, null, "kt_worksheet")
					.addAction("RH.KT_OPTION_SVC", WPSProOptionCommandService.class, null, "kt_option")
					.addAction("RH.KT_FILE_SVC", WPSProFileCommandService.class, null, "kt_file");
			serviceGroup.addAction("RH.PDF_DOC_SVC", PDFFileService.class, null, "pdf_document");
		}
	}

	/**
	 * The component name travels as the "component" extra and is sent through the group's Context;
	 * the detached variant below uses the same layout under a different action.
	 */
	private void sendServiceAttachedBroadcast(String serviceName) {
		Intent intent = new Intent("SERVICE_ATTACHED_BROADCAST_Evt");
		intent.putExtra("component", serviceName);
		serviceGroup.getContext().sendBroadcast(intent);
	}

	private void sendServiceDetachedBroadcast(String serviceName) {
		Intent intent = new Intent("SERVICE_DETACHED_BROADCAST_Evt");
		intent.putExtra("component", serviceName);
		serviceGroup.getContext().sendBroadcast(intent);
	}

	/**
	 * Returns false both when no connector exists for the component and when one exists but is
	 * unbound. For example, kt_document under PDF_STANDALONE has no connector, so the result is
	 * false.
	 */
	private boolean serviceBound(String component) {
		ServiceConnector serviceConnector = serviceGroup.getService(component);
		return serviceConnector != null && serviceConnector.isBound();
	}

	public void addInternalServiceListeners(ServiceListener serviceListener) {
		// contains compares with equals, so a listener equal to one already stored is ignored.
		if (null != serviceListener && !internalServiceListeners.contains(serviceListener)) {
			internalServiceListeners.add(serviceListener);
		}
	}

	public LinkedList<ServiceListener> getInternalServiceListeners() {
		return internalServiceListeners;
	}

	public AppServiceGroup getServiceGroup() {
		return serviceGroup;
	}

	@Override
	public void handleMessage(String component, String action, Message msg) {
		for (ServiceListener serviceListener : internalServiceListeners) {
			// Skips nulls that may have entered through the list returned by
			// getInternalServiceListeners.
			if (null != serviceListener) {
				serviceListener.handleMessage(component, action, msg);
			}
		}
	}

	public boolean isPDFDocumentServiceBound() {
		return serviceBound("pdf_document");
	}

	public boolean isWPSDocumentServiceBound() {
		return serviceBound("kt_document");
	}

	public boolean isWPSFileServiceBound() {
		return serviceBound("kt_file");
	}

	public boolean isWPSOptionServiceBound() {
		return serviceBound("kt_option");
	}

	public boolean isWPSPresentationServiceBound() {
		return serviceBound("kt_presentation");
	}

	public boolean isWPSStarterVersionDocumentServiceBound() {
		return serviceBound("kt_personal_document");
	}

	public boolean isWPSWorksheetServiceBound() {
		return serviceBound("kt_worksheet");
	}

	public boolean isYOZODocumentServiceBound() {
		return serviceBound("yozo_document");
	}

	public boolean isYOZOFileServiceBound() {
		return serviceBound("yozo_document");
	}

	/**
	 * Listeners are notified first and the broadcast follows. ATTACHED yields the attached
	 * broadcast; DISCONNECTED, CRASHED and UNBINDING yield the detached one; any other status
	 * reaches only the listeners.
	 */
	@Override
	public void onStatusChanged(String component, String action, BasicServiceConnector.Status status) {
		for (ServiceListener serviceListener : internalServiceListeners) {
			if (null != serviceListener) {
				serviceListener.onStatusChanged(component, action, status);
			}
		}

		if (BasicServiceConnector.Status.ATTACHED.equals(status)) {
			sendServiceAttachedBroadcast(component);
		} else if (BasicServiceConnector.Status.DISCONNECTED.equals(status) || BasicServiceConnector.Status.CRASHED.equals(status) || BasicServiceConnector.Status.UNBINDING.equals(status)) {
			sendServiceDetachedBroadcast(component);
		}
	}

	/**
	 * Unlike the sendTo* methods, this does not check binding and sends null data to all three
	 * components, whichever of them the current product registered.
	 */
	public void sendToDownloadService(int actionCode) {
		serviceGroup.sendMessage("pdf_document", actionCode, null);
		serviceGroup.sendMessage("kt_file", actionCode, null);
		serviceGroup.sendMessage("kt_personal_document", actionCode, null);
	}

	/**
	 * Pattern shared by the sendTo* methods: check the target's binding, then send actionCode and
	 * data (null allowed) or log an error and drop the message.
	 */
	public void sendToPDF(int actionCode, Bundle data) {
		if (isPDFDocumentServiceBound()) {
			serviceGroup.sendMessage("pdf_document", actionCode, data);
		} else {
			Log.e(TAG, "PDF Document 服务已断开");
		}
	}

	public void sendToWPSExcelInternal(int actionCode, Bundle data) {
		if (isWPSWorksheetServiceBound()) {
			serviceGroup.sendMessage("kt_worksheet", actionCode, data);
		} else {
			Log.e(TAG, "WPS Excel 服务已断开");
		}
	}

	public void sendToWPSFileService(int actionCode, Bundle data) {
		if (isWPSFileServiceBound()) {
			serviceGroup.sendMessage("kt_file", actionCode, data);
		} else {
			Log.e(TAG, "文件服务已断开");
		}
	}

	public void sendToWPSOptionService(int actionCode, Bundle data) {
		if (isWPSOptionServiceBound()) {
			serviceGroup.sendMessage("kt_option", actionCode, data);
		} else {
			Log.e(TAG, "配置服务已断开");
		}
	}

	public void sendToWPSPowerPointInternal(int actionCode, Bundle data) {
		if (isWPSPresentationServiceBound()) {
			serviceGroup.sendMessage("kt_presentation", actionCode, data);
		} else {
			Log.e(TAG, "WPS PowerPoint 服务已断开");
		}
	}

	public void sendToWPSStartVersion(int actionCode, Bundle data) {
		if (isWPSStarterVersionDocumentServiceBound()) {
			serviceGroup.sendMessage("kt_personal_document", actionCode, data);
		} else {
			Log.e(TAG, "WPS 个人版服务已断开");
		}
	}

	public void sendToWPSWordInternal(int actionCode, Bundle data) {
		if (isWPSDocumentServiceBound()) {
			serviceGroup.sendMessage("kt_document", actionCode, data);
		} else {
			Log.e(TAG, "WPS Document 服务已断开");
		}
	}

	public void sendToYozo(int actionCode, Bundle data) {
		if (isYOZODocumentServiceBound()) {
			serviceGroup.sendMessage("yozo_document", actionCode, data);
		} else {
			Log.e(TAG, "YOZO 服务已断开");
		}
	}

	public void sendToYozoFileService(int actionCode, Bundle data) {
		if (isYOZODocumentServiceBound()) {
			serviceGroup.sendMessage("yozo_file", actionCode, data);
		} else {
			Log.e(TAG, "YOZO 文档服务已断开");
		}
	}

	/**
	 * Pairs an integer label with a Bundle; both fields can be replaced through the setters.
	 */
	private static class PendingPackage {
		private int label;
		private Bundle data;

		PendingPackage(int label, Bundle data) {
			this.label = label;
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}

		public int getLabel() {
			return label;
		}

		public void setData(Bundle data) {
			this.data = data;
		}

		public void setLabel(int label) {
			this.label = label;
		}
	}
}
