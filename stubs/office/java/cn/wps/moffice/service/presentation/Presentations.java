// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.presentation;

import android.os.RemoteException;

public interface Presentations {
    Presentation openPresentation(String path, String password, android.content.Intent intent) throws RemoteException;
}
