// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.wps.moffice.service.doc.Document;
import cn.wps.moffice.service.doc.Documents;
import cn.wps.moffice.service.presentation.Presentation;
import cn.wps.moffice.service.presentation.Presentations;
import cn.wps.moffice.service.spreadsheet.Workbook;
import cn.wps.moffice.service.spreadsheet.Workbooks;

public interface OfficeService extends IInterface {
    Documents getDocuments() throws RemoteException;

    Workbooks getWorkbooks() throws RemoteException;

    Presentations getPresentations() throws RemoteException;

    Document newDocument(String path, Intent intent) throws RemoteException;

    Workbook newWorkbook(String path, Intent intent) throws RemoteException;

    Presentation newPresentation(String path, Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements OfficeService {
        public static final String DESCRIPTOR = "cn.wps.moffice.service.OfficeService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The office app runs in this process here, so its binder is the service itself. */
        public static OfficeService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where a generated AIDL stub wraps it
            // in a proxy.
            return local instanceof OfficeService ? (OfficeService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
