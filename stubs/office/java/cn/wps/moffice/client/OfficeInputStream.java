// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.client;

import android.os.RemoteException;

public interface OfficeInputStream {
    /** Fills buffer, puts the count in length[0]; answers -1 at the end. */
    int read(byte[] buffer, int[] length) throws RemoteException;
}
