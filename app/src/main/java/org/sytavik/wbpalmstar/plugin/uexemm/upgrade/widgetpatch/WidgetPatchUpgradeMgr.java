/*
 * Unpacks a downloaded widget patch zip into the app's widget folder, overwriting files that have
 * the same path. Then it deletes the package. The zip is found next to the upgrade temp file, and
 * every entry is checked against the folder before it is written.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * Installs a downloaded widget patch where the engine can't: unpacks the patch package over the widget folder.
 */
public class WidgetPatchUpgradeMgr {

    /**
     * The target is files/widget under the app's internal storage, fixed at construction.
     */
    private final File mWidgetDir;

    public WidgetPatchUpgradeMgr(Context context) {
        mWidgetDir = new File(context.getFilesDir(), "widget");
    }

    /** Unpacks the downloaded patch over the widget's files and removes the package; false where it fails. */
    public boolean installWidgetPatch(Context context) {
        // The package path is the upgrade temp file name plus ".zip". Without that file, nothing
        // happens and the result is false.
        File patch = new File(EMMUpgradeUtils.getUpgradeTempFileName(context) + ".zip");
        if (!patch.isFile()) {
            return false;
        }
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(patch));
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // The canonical paths are compared so that an entry such as "../x" cannot land
                    // outside the widget folder. Such entries are skipped silently.
                    File target = new File(mWidgetDir, entry.getName());
                    String base = mWidgetDir.getCanonicalPath();
                    String path = target.getCanonicalPath();
                    // Appending the separator stops a sibling like "widget2" from passing as
                    // inside "widget".
                    if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        // Parents are created because file entries may come before their directory
                        // entries, or with none.
                        target.getParentFile().mkdirs();
                        copy(zip, target);
                    }
                }
            } finally {
                zip.close();
            }
            // The package is deleted only after every entry has been written.
            patch.delete();
            return true;
        } catch (IOException e) {
            LogUtils.oe("installWidgetPatch", e);
            return false;
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            // ZipInputStream returns -1 at the end of the current entry, so this copies a single
            // entry. The zip stream stays open for the next entry.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }
}
