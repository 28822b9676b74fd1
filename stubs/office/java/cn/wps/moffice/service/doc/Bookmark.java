// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface Bookmark {
    String getName() throws RemoteException;

    Range range() throws RemoteException;
}
