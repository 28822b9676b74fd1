// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface InlineShapes {
    void addPicture(String path) throws RemoteException;
}
