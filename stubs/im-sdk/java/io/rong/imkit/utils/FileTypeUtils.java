// Stand-in for the IM SDK's UI kit: the icon of a file by its name's extension.
package io.rong.imkit.utils;

import io.rong.imkit.R;

import java.util.Locale;

public class FileTypeUtils {
    public static int fileTypeImageId(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.matches(".*\\.(png|jpe?g|gif|bmp|webp)$")) {
            return R.drawable.rc_file_icon_picture;
        } else if (name.matches(".*\\.(docx?|wps)$")) {
            return R.drawable.rc_file_icon_word;
        } else if (name.matches(".*\\.(xlsx?|et)$")) {
            return R.drawable.rc_file_icon_excel;
        } else if (name.endsWith(".pdf")) {
            return R.drawable.rc_file_icon_pdf;
        }
        return R.drawable.rc_file_icon_else;
    }
}
