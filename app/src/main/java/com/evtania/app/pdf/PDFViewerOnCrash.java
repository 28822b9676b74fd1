/*
 * Saves the PDF viewer's launch arguments to a file and installs a default uncaught-exception
 * handler. After a crash, the handler reads the arguments back and restarts PDFViewerActivity on
 * the saved file before ending the process. addViewerLaunchFlag writes the record,
 * loadViewerLaunchBundle reads it back field by field in the same order, and clearViewerLaunchFlag
 * deletes it. The handler deletes the record before restarting, so one record drives at most one
 * restart. install must have run with a context for any of this to take effect, and it holds the
 * Application only through a weak reference.
 */
package com.evtania.app.pdf;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evtania.app.office.support.pdf.params.PDFSettings;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.Params;
import com.evtania.app.utils.SystemHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * PDF视图注册程序崩溃事件，保持程序健壮性；
 */
@SuppressLint("NewApi")
public final class PDFViewerOnCrash {

    private final static String TAG = "示例文档组件";

    /**
     * 唤起新Activity的应用程序Application实例
     */
    private static WeakReference<Application> application;

    /**
     * 应用程序崩溃，需要缓存程序的运行根数，进程状态才能保持准确；
     * 该方法为持久化数据，在退出时需要清理
     * Activity退出时，需要调用clearViewerLaunchFlag方法清理保持的运行程序参数
     * @param savedInstanceState 外部传入的参数
     */
    public static void addViewerLaunchFlag(final Bundle savedInstanceState){
        // Any older record is deleted first, so when a required parcelable is missing below, no
        // stale file is left to be resumed.
        clearViewerLaunchFlag();
        final Params pdfParams = savedInstanceState.getParcelable("EDIT_FILE_PARAMS");
        final CustomFields formFields = savedInstanceState.getParcelable("EDIT_FILE_FORM_FIELDS");
        final CustomFields httpHeaders = savedInstanceState.getParcelable("EDIT_FILE_HTTP_HEADERS");
        final PDFSettings viewSettings = savedInstanceState.getParcelable("VIEW_SETTINGS");
        final String openFile = savedInstanceState.getString("OpenFile");
        // Params, form fields and view settings are required; the HTTP headers are optional and
        // are marked in the record.
        if (pdfParams == null || formFields == null || viewSettings == null)
            return;
        try {
            final FileOutputStream outputStream = new FileOutputStream(getPDArgsFilePath());
            try {
                final DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                // Record order is the open-file path, Params, form fields, settings, then the
                // marker "f1H" followed by headers, or "f0H" alone; loadViewerLaunchBundle reads
                // in exactly this order.
                dataOutputStream.writeUTF(openFile);
                pdfParams.write(dataOutputStream);
                formFields.write(dataOutputStream);
                viewSettings.write(dataOutputStream);
                if (httpHeaders != null) {
                    dataOutputStream.writeUTF("f1H");
                    httpHeaders.write(dataOutputStream);
                }else {
                    dataOutputStream.writeUTF("f0H");
                }
            } finally {
                // Only the file stream is closed; DataOutputStream keeps no buffer of its own, so
                // every write has already reached it.
                outputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "create pdf launch args failed!");
            // On an I/O failure the partly written record is deleted rather than left for the
            // handler to read.
            clearViewerLaunchFlag();
        }
    }

    /**
     * 清除已经缓存的应用程序参数
     */
    public static void clearViewerLaunchFlag(){
        Log.e(TAG, "clear pdf launch args");
        final File launchArgsFile = new File(getPDArgsFilePath());
        // A missing file is not an error, so calling this when nothing was saved is harmless.
        if (launchArgsFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            launchArgsFile.delete();
        }
    }

    /**
     * Forwards the crash to the previous handler when there is one, then kills this process and
     * exits with status 10.
     */
    private static void terminate(final Thread.UncaughtExceptionHandler previousHandler, final Thread thread, final Throwable throwable) {
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    private static String getPDArgsFilePath(){
        // One path is shared by write, read and delete, under SystemHelper's data folder.
        return SystemHelper.getDataFolder() + "/pd_args.launch";
    }

    /**
     * 通过异常处理器的类名判断是否已安装；
     * android的此特性是在API 14后才添加并支持
     * 程序运行时先看是否已经安装处理特定的异常处理事件，然后在安装
     * @param context 应用程序上下文
     * */
    public static void install(final Context context) {
        if (context == null) {
            Log.e(TAG, "Install failed: context is null!");
        } else {
            // Below API 14 this only warns, and installation goes ahead.
            if (Build.VERSION.SDK_INT < 14) {
                Log.w(TAG, "PDFViewerOnCrash will be installed, but may not be reliable in API lower than 14");
            }

            // The current default handler is kept so that crashes without a usable record are
            // forwarded to it.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Install detection goes by class-name prefix: any default handler whose class is in
            // com.evtania.app.pdf, including the anonymous one below, counts as installed.
            if (previousHandler != null && previousHandler.getClass().getName().startsWith("com.evtania.app.pdf")) {
                Log.e(TAG, "You have already installed PDFViewerOnCrash, doing nothing!");
            } else {
                // Set before the handler is installed, since the handler uses it to start the
                // activity.
                application = new WeakReference<Application>((Application) context.getApplicationContext());
                Thread.setDefaultUncaughtExceptionHandler(
                        new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(final Thread thread, final Throwable throwable) {
                                Log.e(TAG, "App has crashed, executing PDFViewerOnCrash's UncaughtExceptionHandler", throwable);
                                // Without a readable args file, or with no file path in it, the
                                // crash is passed to the previous handler.
                                final Bundle launchArgs = loadViewerLaunchBundle();
                                if (launchArgs == null){
                                    Log.e(TAG, "resume viewer after crashed ignored: no launch args.");
                                    terminate(previousHandler, thread, throwable);
                                    return;
                                }
                                if (launchArgs.getString("OpenFile", null) == null){
                                    Log.e(TAG, "resume viewer after crashed ignored: invalid file path.");
                                    terminate(previousHandler, thread, throwable);
                                    return;
                                }
                                Log.d(TAG, "resume viewer after crashed.");
                                final Intent intent = new Intent(application.get(), PDFViewerActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);
                                // The saved path becomes a file URI with the application/pdf type,
                                // and the full bundle, OpenFile included, rides along as extras.
                                intent.setDataAndType(Uri.fromFile(new File(launchArgs.getString("OpenFile", null))), "application/pdf");
                                intent.putExtras(launchArgs);
                                // Cleared so the same record does not resume the viewer again.
                                clearViewerLaunchFlag();
                                application.get().startActivity(intent);
                                // null is passed here, so on the resume path the crash is not
                                // forwarded and only the process ends.
                                terminate(null, thread, throwable);
                            }
                        }
                );
            }
        }
    }

    /**
     * Returns null when the record file is missing or any read throws an IOException; otherwise it
     * rebuilds the Bundle under the same keys that addViewerLaunchFlag reads.
     */
    private static Bundle loadViewerLaunchBundle(){
        final File launchArgsFile = new File(getPDArgsFilePath());
        if (!launchArgsFile.exists()) {
            return null;
        }else{
            try {
                final FileInputStream inputStream = new FileInputStream(launchArgsFile);
                try {
                    final DataInputStream dataInputStream = new DataInputStream(inputStream);
                    String openFile = dataInputStream.readUTF();
                    final Params pdfParams = Params.read(dataInputStream);
                    final CustomFields formFields = CustomFields.read(dataInputStream);
                    final PDFSettings viewSettings = PDFSettings.read(dataInputStream);
                    // A record ending in "f0H" yields an empty CustomFields, so the rebuilt bundle
                    // holds a headers object in both cases.
                    final CustomFields httpHeaders = "f1H".equals(dataInputStream.readUTF()) ? CustomFields.read(dataInputStream) : new CustomFields();
                    final Bundle launchArgs = new Bundle();
                    launchArgs.putParcelable("EDIT_FILE_FORM_FIELDS", formFields);
                    launchArgs.putParcelable("EDIT_FILE_HTTP_HEADERS", httpHeaders);
                    launchArgs.putParcelable("EDIT_FILE_PARAMS", pdfParams);
                    launchArgs.putParcelable("VIEW_SETTINGS", viewSettings);
                    launchArgs.putString("OpenFile", openFile);
                    return launchArgs;
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                return null;
            }
        }
    }
}
