/*
 * Opens a document from its local path in an installed edition of the external office app, relying
 * on the save-upload handling of AbstractWPSPEUploadService. processRequest first lets the base
 * class keep weak references to the request data. It then builds an ACTION_VIEW intent whose
 * extras carry the open mode, the save-broadcast option and the revision options, targets the
 * first of three known packages that is installed, and starts it. Close events are ignored.
 */
package com.evtania.app.office.support.wps.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.evtania.app.support.CustomFields;
import com.evtania.app.support.Params;

import java.io.File;

public class WPSPersonalFileService extends AbstractWPSPEUploadService {

    /**
     * Returns true only when a non-empty package name is installed, and treats the
     * NameNotFoundException from getApplicationInfo as the answer no.
     */
    public static boolean checkPackage(Context pContext, String pPackageName) {
        if (pPackageName == null || "".equals(pPackageName))
            return false;
        try {
            pContext.getPackageManager().getApplicationInfo(pPackageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onReceiveCloseEvent(String filePath) {
        // DO NOTHING
    }

    @Override
    protected void processRequest(Params pt, CustomFields fields, CustomFields headers, Bundle extras) {
        super.processRequest(pt, fields, headers, extras);

        Bundle data = new Bundle();
        Intent intent = new Intent();
        String param1;

        // The open mode falls back to "Normal" when the requested mode is null or is not accepted
        // by isValidDocMode.
        if (pt.getDocMode() != null
                && WPSProConnectionService.isValidDocMode(pt.getDocMode())) {
            param1 = pt.getDocMode();
        } else {
            param1 = "Normal";
        }

        data.putString("OpenMode", param1);
        data.putBoolean("AutoPlay", true);
        data.putInt("AutoPlayInternal", 0x0A);
        data.putBoolean("SendSaveBroad", true);
        data.putBoolean("ClearFile", false);
        data.putBoolean("ClearTrace", false);
        data.putBoolean("ClearBuffer", false);
        data.putString("SavePath", pt.getDocumentLocalAddress());
        // Joins the title and the remote address with semicolons, so "Report" and "doc1" give
        // "Report;doc1;", and a null part becomes the text "null".
        param1 = pt.getDocumentTitle() + ";" + pt.getDocumentRemoteAddress()
                + ";";
        data.putString("ThirdPackage", param1);
        // A service has no activity task of its own, so starting an activity from it needs
        // NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        // The revision extras are added only in revise mode, so EnterReviseMode is always true
        // when it is present.
        if (pt.isEnterReviseMode()) {
            data.putString("UserName", pt.getReviseUser());
            data.putBoolean("EnterReviseMode", pt.isEnterReviseMode());
            data.putBoolean("ShowReviewingPaneRightDefault", pt.isShowReviewPanel());
        }

        // The packages are tried in this order and the first installed one is targeted; if none is
        // installed, the intent has no component and the system resolves it by action and file
        // URI.
        if (checkPackage(this.getApplicationContext(), "cn.wps.moffice")) {
            // 包名 cn.wps.moffice 的主入口类名
            intent.setClassName("cn.wps.moffice", "cn.wps.moffice.documentmanager.PreStartActivity2");
        } else if (checkPackage(this.getApplicationContext(), "cn.wps.moffice_eng")) {
            // 包名 cn.wps.moffice_eng 的主入口类名
            intent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");
        } else if (checkPackage(this.getApplicationContext(), "com.kingsoft.moffice_pro")) {
            // 包名 com.kingsoft.moffice_pro 的主入口类名
            intent.setClassName("com.kingsoft.moffice_pro", "cn.wps.moffice.documentmanager.PreStartActivity2");
        }

        File file = new File(pt.getDocumentLocalAddress());
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        intent.putExtras(data);
        // If nothing can handle the intent, the failure is only printed and the request ends
        // without opening a document.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
