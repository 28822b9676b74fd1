/*
 * Packs a list of files into one zip archive, each stored under its bare file name with no
 * folders, copying through a 2048-byte buffer.
 */
package cn.rongcloud.rce.ui.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final int BUFFER = 2048;

    public static void zip(String[] files, String zipFile) {
        BufferedInputStream origin;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(
                    new BufferedOutputStream(dest));

            // 输出文件的缓冲区大小
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.length; i++) {
                Log.v("Compress", "Adding: " + files[i]);
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                try {
                    // ZipEntry在这里只是输出的名字，可以按自己意思来设置
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i]
                            .lastIndexOf("/") + 1));
                    // Only the part after the last slash is kept, so two files with the same name
                    // in different folders collide, and ZipOutputStream rejects the second entry
                    // as a duplicate.
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
            out.close();
        } catch (Exception e) {
            // Any failure, including a missing input file, is printed instead of thrown, and the
            // archive keeps only the entries written before it.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
