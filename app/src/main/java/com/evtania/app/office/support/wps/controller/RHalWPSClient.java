/*
 * Bound service that hands WPS office an OfficeServiceClient binder, through which WPS fetches an
 * authorization string and an event listener. The listener streams each opened file to WPS and
 * writes each saved file back to disk. When a CryptoAction class is named under kt.crypto_impl in
 * the app's manifest metadata and reports the file as encrypted, the bytes go through its decrypt
 * and encrypt methods instead of plain file I/O. The file id given to that hook is read from the
 * FileSessionId preferences on each call. Visibility of views, forbidden views and permission to
 * edit revisions are answered from shared preferences.
 */
package com.evtania.app.office.support.wps.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import cn.wps.moffice.client.ActionType;
import cn.wps.moffice.client.AllowChangeCallBack;
import cn.wps.moffice.client.OfficeAuthorization;
import cn.wps.moffice.client.OfficeEventListener;
import cn.wps.moffice.client.OfficeInputStream;
import cn.wps.moffice.client.OfficeOutputStream;
import cn.wps.moffice.client.OfficeServiceClient;
import cn.wps.moffice.client.ViewType;

import com.evtania.app.service.AbstractBinderService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RHalWPSClient extends AbstractBinderService {

    /**
     * Returns a new stub on each call, and its getters build fresh authorization and listener
     * stubs on every request.
     */
    protected final Binder _OfficeServiceClient() {
        return new OfficeServiceClient.Stub() {

            @Override
            public OfficeAuthorization getAuthorization() throws RemoteException {
                return _OfficeAuthorization();
            }

            @Override
            public OfficeEventListener getOfficeEventListener() throws RemoteException {
                return _OfficeEventListener();
            }
        };
    }

    /**
     * 获取标识
     *
     * @return 标识
     */
    protected final OfficeAuthorization _OfficeAuthorization() {
        return new OfficeAuthorization.Stub() {

            @Override
            public int getAuthorization(final String[] arg0) throws RemoteException {
                // Fills the caller's one-element out array and returns 0.
                arg0[0] = "YOUR_WPS_AUTHORIZATION";
                return 0;
            }
        };
    }

    /**
     * 获取文档编辑回调监听
     *
     * @return 文档编辑监听接口
     */
    protected final OfficeEventListener _OfficeEventListener() {
        return new OfficeEventListener.Stub() {
            /**
             * 每次读写文件数量
             */
            int BUFFER_SIZE = 1024 * 64;

            @Override
            public int onOpenFile(String fileName, OfficeOutputStream output) throws RemoteException {

                int ret = 0;

                // The hook is resolved again on every open. A null result, from no configured
                // class or a failed load, sends the file down the plain path.
                CryptoAction crypto = resolveCrypto();

                if (crypto != null && crypto.isFileEncrypted(getApplicationContext(), fileName, getFileId())) {
                    Log.v("Example Service", "解密文档...");

                    InputStream inputStream = null;
                    try {
                        inputStream = crypto.decrypt(getApplicationContext(), getFileId(), fileName);

                        byte[] inByte = new byte[BUFFER_SIZE];

                        int length = 0;
                        // The loop ends when read returns -1 at end of stream, or 0.
                        while (true) {
                            length = inputStream.read(inByte);
                            if (length <= 0) {
                                break;
                            }
                            output.write(inByte, 0, length);
                        }


                        Log.v("Example Service", "文档已解密");
                    } catch (IOException e) {
                        ret = -1;
                        Log.e("Example Service", "解密文档失败", e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignore) {
                            }
                        }
                        // output is closed in every outcome so WPS sees the end of the data; ret
                        // is -1 only when an IOException was thrown.
                        output.close();
                    }
                } else {
                    ret = normalOpenFile(fileName, output);
                }

                return ret;
            }

            // Plain path: streams the file at fileName to WPS in BUFFER_SIZE chunks and returns 0
            // on success. It returns -1 if the file cannot be opened or read, including when it is
            // missing, since FileNotFoundException is an IOException.
            int normalOpenFile(String fileName, OfficeOutputStream output) throws RemoteException {
                int ret = 0;

                byte[] inByte = new byte[BUFFER_SIZE];

                FileInputStream inputStream = null;
                try {
                    File file = new File(fileName);

                    inputStream = new FileInputStream(file);
                    int length = 0;
                    while ((length = inputStream.read(inByte)) > 0) {
                        output.write(inByte, 0, length);
                    }
                } catch (IOException e) {
                    ret = -1;
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignore) {
                        }
                    }
                    output.close();
                }
                return ret;
            }

            int normalSaveFile(OfficeInputStream officeInputStream, String fileName) throws RemoteException {

                // Starts at -1 so a null stream or any IOException reports failure; 0 is set only
                // after all content is written and the file closed.
                int ret = -1;
                if (null != officeInputStream) {
                    //获取文件输入输出流
                    byte[] buffer = new byte[BUFFER_SIZE];
                    FileOutputStream output = null;
                    try {

                        // FileOutputStream truncates any existing file at fileName before writing.
                        output = new FileOutputStream(fileName);
                        int[] lenght = new int[1];

                        // read fills buffer and reports the byte count through the one-element
                        // lenght array; the loop stops on a negative return or a zero-byte chunk.
                        while (officeInputStream.read(buffer, lenght) >= 0) {
                            if (lenght[0] > 0) {
                                output.write(buffer, 0, lenght[0]);
                            } else
                                break;
                        }
                        // Closing here flushes before ret is set to 0; the second close in finally
                        // has no further effect on a FileOutputStream.
                        output.close();
                        ret = 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
                return ret;
            }

            @Override
            public void onMenuAtion(String path, String menuId) throws RemoteException {
            }

            @Override
            public boolean isViewInVisible(String path, ViewType type) throws RemoteException {
                // The ViewType constant's name is the key; only an entry stored as true hides that
                // view, and absent keys leave it visible.
                SharedPreferences pref = getSharedPreferences("WPS_MENU_BAR_ENTRY_VISIBILITY", Activity.MODE_PRIVATE);

                return pref.getBoolean(type.name(), false);
            }

            @Override
            public boolean isViewForbidden(String path, ViewType type) throws RemoteException {
                // Only an entry stored as true forbids that view; absent keys allow it.
                SharedPreferences pref = getSharedPreferences("WPS_MENU_BAR_ENTRY_ACCESSIBILITY", Activity.MODE_PRIVATE);

                return pref.getBoolean(type.name(), false);
            }

            @Override
            public String getMenuText(String path, String menuId) throws RemoteException {
                return null;
            }

            @Override
            public int invoke(String action, String args) throws RemoteException {
                return 0;
            }

            @Override
            public boolean isActionAllowed(String userName, ActionType type) throws RemoteException {
                // Every action type is allowed except revision editing. Revision editing requires
                // userName to equal the UserName stored in WPSEditProperties. With no stored name
                // the default is the empty string, so only an empty userName passes.
                boolean res = true;

                if (type.equals(ActionType.AT_CURSOR_MODEL)) {
                    // 光标模式始终允许
                } else if (type.equals(ActionType.AT_EDIT_REVISION)) {
                    String name = getApplication().getSharedPreferences("WPSEditProperties", 0).getString("UserName", "");

                    res = name.equals(userName);
                }

                return res;
            }

            @Override
            public void setAllowChangeCallBack(AllowChangeCallBack callBack) throws RemoteException {
            }

            @Override
            public boolean isValidPackage(String packageName, String manifesthash) throws RemoteException {
                return true;
            }

            @Override
            public int onSaveFile(OfficeInputStream officeInputStream, String fileName) throws RemoteException {
                int ret = 0;

                CryptoAction crypto = resolveCrypto();

                // Encrypted path: the whole saved document is buffered in memory and then handed
                // to encrypt as a ByteArrayInputStream, so memory use grows with file size.
                if (crypto != null && crypto.isFileEncrypted(getApplicationContext(), fileName, getFileId())) {
                    //获取文件输入输出流
                    ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
                    InputStream is = null;
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];

                        int[] lenght = new int[1];

                        while (officeInputStream.read(buffer, lenght) >= 0) {
                            if (lenght[0] > 0) {
                                dataOut.write(buffer, 0, lenght[0]);
                            } else {
                                break;
                            }
                        }

                        is = new ByteArrayInputStream(dataOut.toByteArray());

                        crypto.encrypt(getApplicationContext(), getFileId(), fileName, is);
                    } catch (IOException e) {
                        // An IOException from reading the WPS stream or from encrypt returns -1.
                        ret = -1;
                    } finally {
                        try {
                            dataOut.close();
                            if (null != is) {
                                is.close();
                            }
                        } catch (IOException ignore) {
                        }
                    }
                } else {
                    ret = normalSaveFile(officeInputStream, fileName);
                }
                return ret;
            }

            @Override
            public int onCloseFile() throws RemoteException {
                return 0;
            }

            // Reads the kt.crypto_impl class name from the manifest metadata and instantiates it
            // through its no-argument constructor. It returns null when the metadata or key is
            // absent, when the class is not a CryptoAction, or when loading or construction throws
            // an exception.
            CryptoAction resolveCrypto() {
                CryptoAction crypto = null;
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
                    Bundle metaData = ai.metaData;
                    if (metaData != null) {
                        String className = metaData.getString("kt.crypto_impl", null);
                        if (className != null) {
                            Object instance = getClass().getClassLoader().loadClass(className).newInstance();
                            if (instance instanceof CryptoAction) {
                                crypto = (CryptoAction) instance;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return crypto;
            }
        };
    }

    @Override
    protected Binder getBinder() {
        return _OfficeServiceClient();
    }

    /**
     * Returns the id stored under WPS_SET_FILE_ID in FileSessionId, or null if none is stored,
     * reading it fresh on every call.
     */
    public String getFileId() {
        SharedPreferences pref = getSharedPreferences("FileSessionId", Context.MODE_PRIVATE);
        String fileId = pref.getString("WPS_SET_FILE_ID", null);
        return fileId;
    }
}
