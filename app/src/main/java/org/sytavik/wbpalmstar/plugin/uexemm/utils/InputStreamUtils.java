/*
 * Drains a stream into memory and decodes it as UTF-8; the stream is closed even if a read throws.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String InputStreamTOString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        // Decoding only after all bytes are gathered keeps multi-byte characters that were split
        // across chunks intact.
        return new String(out.toByteArray(), "UTF-8");
    }
}
