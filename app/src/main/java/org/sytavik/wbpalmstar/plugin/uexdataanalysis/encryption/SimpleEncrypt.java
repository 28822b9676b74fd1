/*
 * XORs bytes, files and strings with a key repeated cyclically, so applying the same key twice
 * restores the input; a null key falls back to KEY. encryptBytes holds the byte loop, encryptFile
 * reuses it on a file's leading bytes, and encryptStr repeats it over chars.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SimpleEncrypt {

	public static final String KEY = "";
	
	public static byte[] encryptBytes(byte[] data) {
		return encryptBytes(data, null);
	}

	/**
	 * Changes data in place and returns the same array; with a 3-byte key, index 3 reuses key
	 * index 0. Exceptions are printed and the array is returned as far as processed.
	 */
	public static byte[] encryptBytes(byte[] data, String key) {
		try {
			if (key == null) {
				key = KEY;
			}
			byte[] keyLst = key.getBytes("");
			int j = 0;
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (data[i] ^ keyLst[j]);
				j++;
				if (j == keyLst.length) {
					j = 0;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public static void encryptFile(final File file) {
		encryptFile(file, null);
	}

	/**
	 * Only the first key.length() bytes are transformed and written back at the file's start,
	 * leaving the rest unchanged; writing len bytes keeps a shorter file from growing.
	 */
	public static void encryptFile(final File file, String key) {
		if (key == null) {
			key = KEY;
		}
		byte[] buf = new byte[key.length()];
		FileInputStream fis = null;
		RandomAccessFile raf = null;
		try {
			fis = new FileInputStream(file);
			int len = fis.read(buf);
			fis.close();
			encryptBytes(buf, key);
			raf = new RandomAccessFile(file, "");
			raf.write(buf, 0, len);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String encryptStr(String str) {
		return encryptStr(str, null);
	}

	public static String encryptStr(final String str, String key) {
		if (key == null) {
			key = KEY;
		}
		char[] buf = str.toCharArray();
		char[] keys = key.toCharArray();
		int j = 0;
		for (int i = 0; i < buf.length; i++) {
			// Works on UTF-16 chars, so results can differ from encryptBytes on the same text.
			buf[i] = (char) (buf[i] ^ keys[j]);
			j++;
			if (j == keys.length) {
				j = 0;
			}
		}
		return new String(buf);
	}

}
