// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OfficeEventListener extends IInterface {
    int onOpenFile(String path, OfficeOutputStream output) throws RemoteException;

    int onSaveFile(OfficeInputStream input, String path) throws RemoteException;

    int onCloseFile() throws RemoteException;

    void onMenuAtion(String path, String menuId) throws RemoteException;

    boolean isViewInVisible(String path, ViewType type) throws RemoteException;

    boolean isViewForbidden(String path, ViewType type) throws RemoteException;

    String getMenuText(String path, String menuId) throws RemoteException;

    int invoke(String action, String args) throws RemoteException;

    boolean isActionAllowed(String userName, ActionType type) throws RemoteException;

    void setAllowChangeCallBack(AllowChangeCallBack callBack) throws RemoteException;

    boolean isValidPackage(String packageName, String manifestHash) throws RemoteException;

    /**
     * Unlike a generated AIDL stub, it has no descriptor or onTransact, so binder calls never
     * reach these methods.
     */
    abstract class Stub extends Binder implements OfficeEventListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
