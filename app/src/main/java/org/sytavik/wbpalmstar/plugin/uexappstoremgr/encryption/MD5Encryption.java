/*
 * Builds 32-character lowercase hex MD5 digests of one string, or of several strings fed in order.
 * Strings are encoded with the platform default charset, and null is hashed as an empty string.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Encryption {
	
	public static String getMD5Code(String s) {
		try {
			if (s == null) {
				s = "";
			}
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(s.getBytes());
			byte[] b = md5.digest();
			StringBuffer strbuf = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				int n = b[i];
				// The mask maps negative bytes into 0–255, and the leading zero keeps two digits
				// per byte: byte -6 gives 250, which is "fa", and byte 10 gives "0a".
				n &= 255;
				if (n < 16) {
					strbuf.append("0");
				}
				strbuf.append(Integer.toHexString(n));
			}
			return strbuf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Reached only when MD5 is unavailable.
		return null;
	}
	
	public static String getMD5Code(String[] params) {
		// A null or empty array returns null instead of the digest of nothing.
		if (params == null || params.length == 0) {
			return null;
		}
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			// Feeding the parts in turn hashes their concatenation, so {"ab","c"} and {"a","bc"}
			// give the same digest.
			for (int i = 0; i < params.length; i ++) {
				String param = params[i];
				if (param == null) {
					param = "";
				}
				md5.update(param.getBytes());
			}
			byte[] b = md5.digest();
			StringBuffer strbuf = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				int n = b[i];
				n &= 255;
				if (n < 16) {
					strbuf.append("0");
				}
				strbuf.append(Integer.toHexString(n));
			}
			return strbuf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
