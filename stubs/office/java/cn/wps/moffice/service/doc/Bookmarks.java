// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface Bookmarks {
    int count() throws RemoteException;

    /** 1-based. */
    Bookmark item(int index) throws RemoteException;
}
