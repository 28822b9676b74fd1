/*
 * Computes MD5 digests, as lowercase hex, of one string or of several strings fed in order; both
 * overloads return null if the platform has no MD5 provider.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Encryption {
	/**
	 * 对字符串生成MD5 hash值.
	 * @param str 输入字符串，为null时按空字符串处理
	 * @return MD5值的十六进制字符串.
	 */
	public static String getMD5Code(String str) {
		MessageDigest md5 = null;
		String result = null;
		try {
			str = (str == null) ? "" : str;
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			// getBytes uses the platform default charset, so the digest of non-ASCII text depends
			// on that charset.
			md5.update(str.getBytes());
			byte[] digest = md5.digest();
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				int j = digest[i] & 0xFF;
				// Pads bytes below 16 so each byte yields two hex characters, e.g. 0x0A becomes
				// "0a" rather than "a", keeping the result at 32 characters.
				if (j < 16) {
					strBuf.append("0");
				}
				strBuf.append(Integer.toHexString(j));
			}
			result = strBuf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 对多个字符串按顺序生成MD5 hash值，条件之间以顺序先后区分。
	 * @param strings 输入字符串，其中的null按空字符串处理
	 * @return MD5值的十六进制字符串，输入为空时返回null.
	 */
	public static String getMD5Code(String[] strings) {
		MessageDigest md5 = null;
		String result = null;
		if (strings == null || strings.length == 0)
			return result;
		try {
			
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			// Updates are chained with no separator, so {"ab","c"} and {"a","bc"} give the same
			// digest as the single string "abc".
			for (String str : strings) {
				str = (str == null) ? "" : str;
				md5.update(str.getBytes());
			}
			byte[] digest = md5.digest();
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				int j = digest[i] & 0xFF;
				if (j < 16) {
					strBuf.append("0");
				}
				strBuf.append(Integer.toHexString(j));
			}
			result = strBuf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
}
