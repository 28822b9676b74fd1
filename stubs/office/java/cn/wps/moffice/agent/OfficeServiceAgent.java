// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OfficeServiceAgent extends IInterface {
    int getClients(String[] outClientsInfo, int[] outClientCount) throws RemoteException;

    boolean isValidPackage(String client, String manifestHash) throws RemoteException;

    abstract class Stub extends Binder implements OfficeServiceAgent {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
