// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.spreadsheet;

import android.os.RemoteException;

public interface Workbooks {
    Workbook openBookEx(String path, String password, android.content.Intent intent) throws RemoteException;
}
