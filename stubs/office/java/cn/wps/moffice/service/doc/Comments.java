// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface Comments {
    int count() throws RemoteException;

    Comment item(int index) throws RemoteException;
}
