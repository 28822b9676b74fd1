package cn.rongcloud.rce.lib.utils;

import android.content.Context;

import java.io.File;

public class Utils {
    /**
     * The folder that downloaded attachments are written to; it is created when missing.
     */
    public static String getAttachDownloadDir(Context context) {
        File dir = new File(context.getFilesDir(), "attach");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
