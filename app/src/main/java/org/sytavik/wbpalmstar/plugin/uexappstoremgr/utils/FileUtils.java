/*
 * Handles the store's files: free-space checks, the temporary download file and its rename to a
 * final suffix, recursive deletion, and unpacking a widget package. A download is created by
 * createExternalCacheFile and passed to rename or renameApk once complete. unzip then extracts a
 * package into the widget folder and returns the widget's own folder.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * Files of downloaded packages and installed widgets. A download is written to "appId.tmp" in the
 * cache folder and renamed to ".zip" (widget) or ".apk" (native app) when complete. The EMM plug-in's file helpers too.
 */
public class FileUtils extends org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils {

    public static boolean isExistSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The free room of the external storage, in MB. */
    public static long getSDFreeSize() {
        // Whole megabytes, rounded down by integer division, so 1.5 MB of free room gives 1.
        return Environment.getExternalStorageDirectory().getUsableSpace() / (1024L * 1024L);
    }

    public static File createExternalCacheFile(Context context, AppBean appBean) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache is used instead.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return new File(dir, appBean.getAppId() + ".tmp");
    }

    /**
     * Strips a trailing ".tmp" and appends suffix, so "42.tmp" with ".zip" becomes "42.zip". An
     * existing file of that name is deleted first so that it is replaced. If the rename fails, the
     * original file is returned, and the caller can tell by its name.
     */
    private static File renameTo(File file, String suffix) {
        String name = file.getName();
        if (name.endsWith(".tmp")) {
            name = name.substring(0, name.length() - ".tmp".length());
        }
        File target = new File(file.getParentFile(), name + suffix);
        if (!file.equals(target)) {
            target.delete();
            if (!file.renameTo(target)) {
                return file;
            }
        }
        return target;
    }

    public static File rename(File file) {
        // For a name already ending in ".zip", the empty suffix makes the target equal to the
        // file, which is returned unrenamed.
        return renameTo(file, file.getName().endsWith(".zip") ? "" : ".zip");
    }

    public static File renameApk(File file) {
        return renameTo(file, file.getName().endsWith(".apk") ? "" : ".apk");
    }

    /**
     * Works depth first, deleting children before their folder, because a folder must be empty to
     * be deleted. listFiles returns null for a plain file.
     */
    public static void DeleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteFile(child);
            }
        }
        file.delete();
    }

    public static File[] getListFilesFromDir(String path) {
        // Returns null when path is not a readable folder.
        return new File(path).listFiles();
    }

    public static boolean isExistConfigFile(File dir) {
        return new File(dir, "config.xml").exists();
    }

    /**
     * Unpacks a widget package into desPath. The package holds the widget in a folder named by its
     * app id; the widget's folder (with a closing "/") is returned, or "" when unpacking fails.
     */
    public static String unzip(FileInputStream zipStream, String desPath, String oldBundlePath) {
        String root = null;
        ZipInputStream zip = new ZipInputStream(zipStream);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(desPath, entry.getName());
                String base = new File(desPath).getCanonicalPath();
                String target = out.getCanonicalPath();
                // Rejects entries that resolve outside desPath, such as "../x". The whole unzip
                // then returns "", and files already written stay in place.
                if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                    throw new IOException("Entry outside destination folder: " + entry.getName());
                }
                // Only the first entry sets root. "123/config.xml" gives "123/", while a first
                // entry without a slash gives "", meaning the widget sits in desPath itself.
                if (root == null) {
                    int slash = entry.getName().indexOf('/');
                    root = slash > 0 ? entry.getName().substring(0, slash + 1) : "";
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are made here because an archive need not list its folders
                    // before their files.
                    out.getParentFile().mkdirs();
                    // copy closes only the file stream; the zip stream must stay open for the next
                    // entry.
                    copy(zip, new FileOutputStream(out));
                }
            }
        } catch (IOException e) {
            LogUtils.oe("unzip", e);
            return "";
        } finally {
            try {
                zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (root == null) {
            return "";
        }
        // With desPath "/w" and root "123/", this gives "/w/123/". An archive with no entries
        // returns "" above.
        return (desPath.endsWith("/") ? desPath : desPath + "/") + root;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
