/*
 * Copies a file's bytes to another path and reports success as a boolean instead of throwing; the
 * File overload forwards absolute paths to the String one, which streams 4 KB chunks and closes
 * both streams in any case.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	
	public static boolean copyFile(File src, File dst) {
		return copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
	}

	/**
	 * Returns true only once every chunk is written and flushed; any exception is printed and
	 * leaves false.
	 */
	public static boolean copyFile(String srcPath, String dstPath) {
		File srcFile = new File(srcPath);
		File dstFile = new File(dstPath);
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		boolean result = false;
		try {
			fileInputStream = new FileInputStream(srcFile);
			// Creates or truncates the destination before copying starts.
			fileOutputStream = new FileOutputStream(dstFile);
			byte[] buf = new byte[1024 * 4];
			int length = -1;
			while ((length = fileInputStream.read(buf, 0, buf.length)) != -1) {
				fileOutputStream.write(buf, 0, length);
			}
			fileOutputStream.flush();
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
