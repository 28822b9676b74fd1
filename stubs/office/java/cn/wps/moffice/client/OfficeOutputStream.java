// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.client;

import android.os.RemoteException;

public interface OfficeOutputStream {
    int write(byte[] buffer, int offset, int length) throws RemoteException;

    int close() throws RemoteException;
}
