// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface Page {
    boolean saveToImage(String path, PictureFormat format, int dpi, int width, int height, int quality, int colorMode)
            throws RemoteException;

    int getWidth() throws RemoteException;

    int getHeight() throws RemoteException;
}
