/*
 * Copies a stream into memory in 4096-byte chunks, then decodes all the bytes at once, so
 * multi-byte characters split across chunks stay intact.
 */
package org.sytavik.wbpalmstar.plugin.uexim.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream into a string.
 */
public class InputStreamUtils {

	public static String InputStreamTOString(InputStream in, String encoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), encoding);
	}
}
