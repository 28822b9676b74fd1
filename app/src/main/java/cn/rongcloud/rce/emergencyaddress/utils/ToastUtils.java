package cn.rongcloud.rce.emergencyaddress.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Each call starts a new thread that posts the toast to the main Looper, so a toast can be shown from a
     * thread that has none.
     */
    public static void showToast(final String message, final Context context) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Toast needs a Looper on the calling thread, or makeText throws; the main Looper is used.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
