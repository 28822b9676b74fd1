/*
 * Routes file requests to one of three document services chosen by file type. onCreate registers
 * document, presentation and worksheet actions in a private service group, starts it, then runs
 * rlCheck. processRequest forwards every request as what 1101, while processUnknownRequest
 * forwards only NEW sources as 1102; both pack params, fields and headers into one Bundle.
 * onDestroy tears the group down after the parent.
 */
package com.evtania.app.office.support.wps.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.evtania.app.service.AppServiceGroup;
import com.evtania.app.service.ServiceGroup;
import com.evtania.app.support.AbstractFileService;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.Params;

public class WPSProFileCommandService extends AbstractFileService {

    protected ServiceGroup internalServiceGroup = new AppServiceGroup(this);

    @Override
    public void onCreate() {
        super.onCreate();
        internalServiceGroup
                .addAction("RH.KT_DOC_SVC", WPSProDocumentService.class, null, "document")
                .addAction("RH.KT_PPT_SVC", WPSProPresentationService.class, null, "presentation")
                .addAction("RH.KT_XLS_SVC", WPSProWorkbookService.class, null, "worksheet")
        .start();

        rlCheck();
    }

    /**
     * Broadcasts RH_CL when the resolved flag is false or absent; any exception is swallowed so
     * service creation continues.
     */
    private void rlCheck() {
        try {
            final SharedPreferences sp = getSharedPreferences("LicPreConfig", Context.MODE_PRIVATE);
            final boolean resolved = sp.getBoolean("resolved", false);

            if (! resolved) {
                sendBroadcast(new Intent("RH_CL"));
            }

        } catch (Exception e) {

        }
    }

    /**
     * Picks the target by the raw file type; a null type throws, and a type outside the six listed
     * is dropped without a message.
     */
    private void send(final int what, final Params params, Bundle bundle) {
        final Params.OfficeFileType officeFileType = params.getRawFileType();
        if(officeFileType.equals(Params.OfficeFileType.WORD) || officeFileType.equals(Params.OfficeFileType.WORD_X)) {
            internalServiceGroup.sendMessage("document", what, bundle);
        } else if (officeFileType.equals(Params.OfficeFileType.EXCEL) || officeFileType.equals(Params.OfficeFileType.EXCEL_X)) {
            internalServiceGroup.sendMessage("worksheet", what, bundle);
        } else if (officeFileType.equals(Params.OfficeFileType.POWER_POINT) || officeFileType.equals(Params.OfficeFileType.POWER_POINT_X)) {
            internalServiceGroup.sendMessage("presentation", what, bundle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The group is destroyed after the parent's teardown, stopping the three document services
        // it started.
        internalServiceGroup.destroy();
    }

    @Override
    protected void processRequest(Params params, CustomFields fields, CustomFields headers, Bundle data) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("BUNDLE", params);
        bundle.putParcelable("FIELDS", fields);
        bundle.putParcelable("HEADERS", headers);
        send(1101, params, bundle);
    }

    @Override
    protected void processUnknownRequest(Message msg, Params params, CustomFields urlParams, CustomFields headers, Bundle data) {
        // Requests from any other source type are ignored.
        if(params.getSourceType() == Params.SourceType.NEW) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable("BUNDLE", params);
            bundle.putParcelable("FIELDS", urlParams);
            bundle.putParcelable("HEADERS", headers);
            send(1102, params, bundle);
        }
    }
}
