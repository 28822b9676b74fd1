/*
 * Applies a repeating-key XOR to byte arrays, to the first bytes of a file, and to strings. XOR
 * with the same key undoes itself, so one call encrypts and a second call with the same key
 * restores the input. Each one-argument overload passes null, and the two-argument method then
 * uses KEY.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 简单的异或加解密，不适宜处理过大的文件
 */
public class SimpleEncrypt {

	public static final String KEY = "";

	public static byte[] encryptBytes(byte[] bytes) {
		return encryptBytes(bytes, null);
	}

	/**
	 * 对二进制数据，进行异或解密或加密 不区分加解密
	 * 
	 * @param bytes
	 *            要解密或加密的内容
	 * @param key
	 *            key为null时使用默认key
	 */
	public static byte[] encryptBytes(byte[] bytes, String key) {
		try {
			if (key == null) {
				key = KEY;
			}
			byte[] keyBytes = key.getBytes("");
			int t = 0;
			// The key index t wraps back to 0 at the key length: a 3-byte key over 5 data bytes
			// uses key positions 0,1,2,0,1.
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) (bytes[i] ^ keyBytes[t++]);
				if (t == keyBytes.length) {
					t = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The input array is changed in place and returned, so the caller's original bytes are
		// replaced.
		return bytes;
	}

	public static void encryptFile(File file) {
		encryptFile(file, null);
	}

	/**
	 * 对文件开头与key等长的二进制内容使用简单的异或加密
	 * 
	 * @param file
	 *            要加解密的文件
	 * @param key
	 *            加解密的key
	 */
	public static void encryptFile(File file, String key) {
		FileInputStream inputStream = null;
		RandomAccessFile accessFile = null;
		try {
			if (key == null) {
				key = KEY;
			}
			// The buffer is sized by the key's character count, so only that many leading bytes of
			// the file are transformed.
			byte[] read = new byte[key.length()];
			inputStream = new FileInputStream(file);
			// length is the number of bytes actually read. For a file shorter than the buffer,
			// only those bytes are written back, even though encryptBytes transforms the whole
			// buffer.
			int length = inputStream.read(read);
			inputStream.close();
			encryptBytes(read, key);
			accessFile = new RandomAccessFile(file, "");
			// A newly opened RandomAccessFile starts at offset 0, so the transformed bytes
			// overwrite the original head of the file in place.
			accessFile.write(read, 0, length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (accessFile != null) {
				try {
					accessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String encryptStr(String str) {
		return encryptStr(str, null);
	}

	/**
	 * 对字符串进行异或加解密
	 * 
	 * @param str
	 *            要加密的字符串
	 * @param key
	 *            加密的key
	 */
	public static String encryptStr(String str, String key) {
		if (key == null) {
			key = KEY;
		}
		char[] chars = str.toCharArray();
		char[] keyChars = key.toCharArray();
		int t = 0;
		for (int i = 0; i < chars.length; i++) {
			// XOR is applied to UTF-16 chars rather than bytes, so the result can contain control
			// or unpaired surrogate chars.
			chars[i] = (char) (chars[i] ^ keyChars[t++]);
			if (t == keyChars.length) {
				t = 0;
			}
		}
		return new String(chars);

	}
}
