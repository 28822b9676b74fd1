// Stand-in for the office app's AIDL interface (another app): only the members the document SDK calls.
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface Document extends android.os.IInterface {
    boolean isLoadOK() throws RemoteException;

    void hiddenMenuBar() throws RemoteException;

    void hiddenToolBar() throws RemoteException;

    void endReview() throws RemoteException;

    void enterReviseMode() throws RemoteException;

    void exitReviseMode() throws RemoteException;

    void acceptAllRevision() throws RemoteException;

    void denyAllRevision() throws RemoteException;

    void clearAllComments() throws RemoteException;

    void setSaved(boolean saved) throws RemoteException;

    void setReadOnlyRecommended(boolean readOnly) throws RemoteException;

    void setInkColor(int color) throws RemoteException;

    void setInkThick(float thick) throws RemoteException;

    void toggleToPen() throws RemoteException;

    void toggleInkFinger() throws RemoteException;

    void closeHandWriteComment() throws RemoteException;

    void saveAs(String path, SaveFormat format, String readPassword, String writePassword) throws RemoteException;

    void save(boolean saveAsOriginalFormat) throws RemoteException;

    Bookmarks getBookmarks() throws RemoteException;

    Comments getComments() throws RemoteException;

    void setUser(String userName) throws RemoteException;

    int getProtectionType() throws RemoteException;

    boolean isProtectOn() throws RemoteException;

    void protect(String password, int type, boolean enforce) throws RemoteException;

    void unprotect(String password) throws RemoteException;

    Page getPage(int index) throws RemoteException;

    int getCurrentPageNum(int timeout) throws RemoteException;

    int getPageCount() throws RemoteException;

    boolean isModified() throws RemoteException;

    Selection getSelection() throws RemoteException;
}
