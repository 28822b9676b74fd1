/*
 * Launches the viewer activity for PDF, XPS and image requests passed in by the
 * AbstractFileService base class. Each process method picks a MIME type and passes it to
 * openDocument. For PDF requests the type is fixed; for the others it is derived from the file
 * type. openDocument finds the viewer class by name, starts it on the local file with the
 * request's parcelables attached, and then runs rlCheck. rlCheck sends the RH_CL broadcast while
 * the resolved flag in LicPreConfig is false.
 */
package com.evtania.app.office.support.pdf.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtania.app.office.support.pdf.params.PDFSettings;
import com.evtania.app.support.AbstractFileService;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.Params;

import java.io.File;

public class PDFFileService extends AbstractFileService {

	private String getMimeType(String fileType) {
		String mimeType = "*/*";

		if (".xps".equals(fileType)) {
			mimeType = "application/vnd.ms-xpsdocument";
		} else {
			Params.ImageFileType imageFileType = Params.ImageFileType.fromType(fileType);
			if (imageFileType != null) {
				mimeType = imageFileType.getMimeType();
			}
		}

		return mimeType;
	}

	private void openDocument(Params params, CustomFields customFields,
			CustomFields httpHeaders, PDFSettings viewSettings, String mimeType) {
		Log.d("示例文档组件", "文档类型：" + mimeType);
		// The viewer is looked up by name at run time, so if the class is absent this logs the
		// error and returns without starting anything or running rlCheck.
		Class<?> pdfReaderComponentClass = null;

		try {
			pdfReaderComponentClass = Class
					.forName("com.evtania.app.pdf.PDFViewerActivity");
		} catch (ClassNotFoundException e) {
			Log.e("示例文档组件", "查找PDF阅读组件失败!", e);
		}

		if (pdfReaderComponentClass == null) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(),
				pdfReaderComponentClass);
		// Required because the activity is started from a service's application context, which has
		// no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(params.getDocumentLocalAddress()));
		intent.setDataAndType(uri, mimeType);

		// Image and XPS requests pass null for the fields, headers and settings, so those keys are
		// stored with null values.
		Bundle bundle = new Bundle();
		bundle.putParcelable("EDIT_FILE_FORM_FIELDS", customFields);
		bundle.putParcelable("EDIT_FILE_HTTP_HEADERS", httpHeaders);
		bundle.putParcelable("EDIT_FILE_PARAMS", params);
		bundle.putParcelable("VIEW_SETTINGS", viewSettings);
		bundle.putString("OpenFile", uri.toString());
		intent.putExtras(bundle);
		getApplication().startActivity(intent);

		this.rlCheck();
	}

	private void rlCheck() {
		try {
			SharedPreferences preferences = getSharedPreferences(
					"LicPreConfig", 0);
			// A missing preference reads as false, so the broadcast is sent until resolved=true is
			// stored; exceptions are swallowed so they cannot disturb opening the document.
			boolean res = preferences.getBoolean("resolved", false);
			if (res)
				return;
			Intent seIntent = new Intent("RH_CL");
			sendBroadcast(seIntent);

		} catch (Exception ex) {
		}
	}

	@Override
	protected void processRequest(Params params, CustomFields customFields,
			CustomFields httpHeaders, Bundle extras) {
		// extras must be non-null, since it is dereferenced directly.
		PDFSettings viewSettings = extras.getParcelable("VIEW_SETTINGS");
		openDocument(params, customFields, httpHeaders, viewSettings,
				"application/pdf");
	}

	@Override
	protected void processViewImageRequest(Message session, Params params,
			Bundle extras) {
		openDocument(params, null, null, null,
				getMimeType(params.getFileType()));
	}

	@Override
	protected void processViewXPSRequest(Message session, Params params,
			Bundle extras) {
		openDocument(params, null, null, null,
				getMimeType(params.getFileType()));
	}
}
