/*
 * Opens a PDF in read mode inside a document-viewing library when the web page calls openPDF with
 * a JSON argument. openPDF parses the argument, and viewPDFDocument resolves the path through
 * getRealPath before handing it to the static compatAgent. onActivityCreate creates compatAgent
 * and onActivityDestroy releases it. getRealPath turns content-provider URLs into file or asset
 * URLs and resolves other URLs against the current widget, using checkAppStatus to choose the root
 * for plugin pages. A single static listener logs document, service and download events, and
 * getPdfPath separately copies a packaged asset into internal storage.
 */
package org.sytavik.wbpalmstar.plugin.pdf;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.evtania.app.office.support.pdf.params.PDFSettings;
import com.evtania.app.office.support.pdf.params.PDFViewMode;
import com.evtania.app.support.DocumentsCompatAgent;
import com.evtania.app.support.appcompat.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

/**
 * mContext and mBrwView are not declared here, so they come from EUExBase. The agent and the
 * listener are static and shared by every instance.
 */
public class EUExPdf extends EUExBase {

    private static String TAG = "EUExPdf";
    /**
     * Stays null until onActivityCreate runs initOfficeLib. onActivityDestroy calls destroy on it
     * but does not set it back to null.
     */
    private static DocumentsCompatAgent compatAgent;

    /**
     *预览监听器
     */
    static DocumentsCompatAgent.LifecycleListenerImpl lifecycleListenerImpl = new DocumentsCompatAgent.LifecycleListenerImpl() {

        // Every callback in this listener only writes to the log, and none of them reports back to
        // the page.
        @Override
        public void onStartOpenDocument(String documentTitle, boolean isReadOnly) {
            Log.i(TAG, "开启");
        }

        @Override
        public void onDocumentClosed(String documentTitle, boolean byUserInteraction) {
            Log.i(TAG, "关闭");
        }

        @Override
        public void onDocServiceAttached(String serviceName) {
            // The service name tells apart the enterprise and personal document services.
            if ("kt_document".equals(serviceName)) {
                Log.i(TAG, "文档服务绑定成功!");
            } else if ("kt_personal_document".equals(serviceName)) {
                Log.i(TAG, "个人版文档服务绑定成功!");
            }
        }

        @Override
        public void onDocServiceDetached(String serviceName) {
            if ("kt_document".equals(serviceName)) {
                Log.i(TAG, "文档服务绑定已断开!");
            } else if ("kt_personal_document".equals(serviceName)) {
            }

        }

        @Override
        public void onDownloadStart(String documentRemotePath) {
            Log.i(TAG, "文档开始下载: " + documentRemotePath);
        }

        @Override
        public void onDownloadProgress(long downloadedSize, long totalBytes, int percent, String savePath) {
            // Only the save path is logged here. The byte counts and the percent are not used.
            Log.i(TAG, "文档下载中: " + savePath);
        }

        @Override
        public void onDownloadComplete(String documentLocalPath) {
            Log.i(TAG, "文档下载完毕: " + documentLocalPath);
        }

        @Override
        public void onDownloadFailed(int errorCode, String message) {
            Log.i(TAG, "文档下载失败: " + message);
        }
    };

    /**
     * 执行JavaScript的方法
     */
    private void callBackPluginJs(String methodName, String jsonData) {
        // The callback runs only if methodName is defined on the page. jsonData is placed inside
        // single quotes.
        String js = "javascript:if(" + methodName + "){"
                + methodName + "('"
                + jsonData + "');}";
        // onCallback receives the whole javascript: URL. For example, methodName "cb" and jsonData
        // {"a":1} give javascript:if(cb){cb('{"a":1}');}.
        onCallback(js);
    }

    //判断APP是否完全激活
    private boolean checkAppStatus(Context context, String appId) {
        // Starts as false, so the early return, a status other than "1", and any exception all
        // report not activated.
        boolean isFulActivate = false;
        try {
            // The named string resource holds hex text, which is turned into bytes and
            // RC4-decrypted using the app id as the key before it is split.
            final String param = ResoureFinder.getInstance().getString(context, "appstatus");
            final byte[] buffer = HexConverter.hexStringToBinary(param);
            String str = new String(RC4Encryption.os_decrypt(buffer, buffer.length, appId));
            final String[] appStatus = str.split(",");
            if (appStatus == null || appStatus.length == 0) {
                return false;
            }
            // The status is the tenth comma-separated field of the decrypted string, and only "1"
            // counts as fully activated. Fewer fields, or a decrypt or lookup failure, lands in
            // the catch and yields false.
            final String status = appStatus[9];
            if ("1".equals(status)) {
                isFulActivate = true;
            }
        } catch (Exception e) {
            BDebug.w("uexFileMgr_", e.getMessage(), e);
        }
        return isFulActivate;
    }


    public EUExPdf(Context context, EBrowserView inParent) {
        super(context, inParent);
    }


    /**
     * 初始化 Office 库
     */
    private static void initOfficeLib(Context context) {
        // Configures the agent for the enterprise office product and attaches the shared listener,
        // then stores the result of the call chain in compatAgent.
        compatAgent = DocumentsCompatAgent.getInstance(context).initialize(
                Product.OFFICE_ENT,
                "YOUR_LICENSE_KEY")
                .setLifecycleListener(lifecycleListenerImpl);
    }

    /**
     * 初始化方法(activity初始化时调用)
     */
    public static void onActivityCreate(Context context) {
        initOfficeLib(context);
    }

    /**
     * 销毁方法(activity销毁时调用)
     */
    public static void onActivityDestroy(Context context) {
        // Nothing to release when onActivityCreate has not run.
        if (compatAgent != null) {
            compatAgent.destroy();
        }
    }

    /**
     * 打开pdf文件
     */
    private void viewPDFDocument(String pdfPath, String pdfTitle) {
        pdfPath = getRealPath(pdfPath);
        PDFSettings pdfParams = new PDFSettings();

        pdfParams.setViewMode(PDFViewMode.READ); // 文档打开以后的模式
        pdfParams.setAnnotationThickness(8.5f); // 批注笔迹的线宽

        pdfParams.setDeleteLocalFile(false); // 关闭文档以后是否删除本地缓存文件

        // compatAgent is static and set only by onActivityCreate, so that must run before any
        // document is opened.
        compatAgent.openLocalPDFDocument(pdfTitle, pdfPath, pdfParams);
    }


    @Override
    protected boolean clean() {
        // No per-instance state is kept, so there is nothing to release here. The shared agent is
        // released only through onActivityDestroy.
        return true;
    }


    /**
     * Copies the named asset into the app files directory, 1 KB at a time. The target path is
     * returned even if the copy failed.
     */
    public String getPdfPath(String path) {
        // path serves as both the asset name and the target relative to the files directory. For
        // example, "docs/a.pdf" becomes <filesDir>/docs/a.pdf, and if the docs folder does not
        // exist, FileOutputStream throws and the catch prints it.
        String newPath = mContext.getFilesDir() + "/" + path;
        InputStream isIn = null;
        OutputStream osOut = null;
        try {
            isIn = mContext.getAssets().open(path);
            osOut = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int byteCount;
            // read returns -1 only at end of stream, so zero-length reads just write nothing.
            while ((byteCount = isIn.read(buffer)) > -1) {
                osOut.write(buffer, 0, byteCount);
            }
            isIn.close();
            osOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isIn != null) {
                try {
                    isIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (osOut != null) {
                try {
                    osOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return newPath;
    }

    public String getRealPath(String url) {
        String realPath = "";
        boolean isWgtRes = false;
        // Only URLs under this app's own ".sp" provider authority take this branch. Everything
        // else is resolved against the current widget.
        final String prefix = "content://" + mContext.getPackageName() + ".sp/";
        if (url.startsWith(prefix)) {
            url = url.substring((prefix + "android_asset").length());
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String cachePath = mContext.getFilesDir().getAbsolutePath();
            if ((!TextUtils.isEmpty(sdcardPath) && url.startsWith(sdcardPath))
                    || (!TextUtils.isEmpty(cachePath) && url.startsWith(cachePath))) {
                realPath = "file://" + url;
            } else {
                realPath = "file:///android_asset" + url;
            }
        } else {
            isWgtRes = url.startsWith("res://");
            String curUrl = mBrwView.getCurrentWidget().m_indexUrl;
            String root = BUtility.makeRealPath("box://", mBrwView.getCurrentWidget().m_widgetPath, mBrwView.getCurrentWidget().m_wgtType);
            if (curUrl.contains("widget/plugin/")) {
                // Plugin pages resolve under the widget root only when the root app is fully
                // activated and the asset copy has finished. Otherwise they resolve against the
                // packaged assets.
                if (checkAppStatus(mContext, mBrwView.getRootWidget().m_appId) && FileUtility.getIsCopyAssetsFinish(mContext)) {
                    root += "widget/plugin/" + mBrwView.getCurrentWidget().m_appId + File.separator;
                } else {
                    root = "file:///android_asset/" + "widget/plugin/" + mBrwView.getCurrentWidget().m_appId + File.separator;
                }
                // The relative url is first made absolute against the current page URL and only
                // then mapped under the chosen root.
                String curInUrl = BUtility.makeUrl(mBrwView.getCurrentUrl(), url);
                realPath = BUtility.makeRealPath(
                        curInUrl, root, mBrwView.getCurrentWidget().m_wgtType);
            } else {
                // Pages outside widget/plugin/ resolve under the current widget's own path.
                String curInUrl = BUtility.makeUrl(mBrwView.getCurrentUrl(), url);
                realPath = BUtility.makeRealPath(
                        curInUrl, mBrwView.getCurrentWidget().m_widgetPath, mBrwView.getCurrentWidget().m_wgtType);
            }
        }
        if (isWgtRes) {
            if (realPath != null && realPath.startsWith("widget/wgtRes/")) {
                realPath = "file:///android_asset/" + realPath;
            }
        }
        return realPath;
    }


    /**
     * 打开pdf
     *
     * @param parm 参数：uexPdf.openPDF(param);
     *             param={"pdfPath": "",					PDF文件的路径
     *             "pdfTitle": "",				PDF显示的标题
     *             }
     */
    public void openPDF(String[] parm) {
        // An empty argument array does nothing. Missing JSON keys reach viewPDFDocument as empty
        // strings through optString.
        if (parm.length < 1) {
            return;
        }

        JSONObject json;
        try {
            // parm[0] must be a JSON object string. Parse errors, path-resolution errors and
            // errors from opening are all printed and swallowed, so the page gets no result and no
            // callback.
            json = new JSONObject(parm[0]);
            String pdfPath = json.optString("pdfPath");
            String pdfTitle = json.optString("pdfTitle");
            viewPDFDocument(pdfPath, pdfTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
