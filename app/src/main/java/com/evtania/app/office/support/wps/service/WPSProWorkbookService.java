/*
 * Receives the spreadsheet Workbook interface from the connection base class and keeps it in a
 * static field shared by all instances. It then reports an open event built from mParams.
 */
package com.evtania.app.office.support.wps.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;

import cn.wps.moffice.service.spreadsheet.Workbook;

public class WPSProWorkbookService extends WPSProConnectionService{

    private static Workbook mWorkbook = null;

    private void onDocLoaded(){
        if (mParams != null){
            // The event carries the raw file type's enum name, or "unknown" when none is set;
            // nothing is sent when mParams is null.
            sendOpenEvent(mParams.getDocType(), mParams.getRawFileType() != null ? mParams.getRawFileType().name() : "unknown");
        }
    }

    private void loadCheck() {
        onDocLoaded();
    }

    @Override
    protected boolean isDocumentOpened() {
        return mWorkbook != null;
    }

    @Override
    protected void onCreateService(IInterface service) {
        if (service instanceof Workbook) {
            mWorkbook = (Workbook) service;
            loadCheck();
        }
    }

    @Override
    protected void returnInternalProperties(String jsonObject, Bundle bundle, Messenger serverMessenger) throws RemoteException {

    }
}
