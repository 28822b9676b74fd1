/*
 * Rewrites a key: it removes each '-', reverses the rest, inserts '-' before output positions 8,
 * 12, 16 and 20, and maps each a–f and 0–9 character through the i1 and i2 tables, leaving other
 * characters unchanged.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.encryption;

public class AppEncryption {

	public static String decodeStr(String key) {
		String temp = "";
		String temp1 = "";
		int[] i1 = { 100, 98, 101, 97, 102, 99 };
		int[] i2 = { 50, 52, 48, 57, 55, 49, 53, 56, 51, 54 };

		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (c != '-') {
				temp = temp + key.charAt(i);
			}
		}

		for (int i = 0; i < (temp.length()); i++) {
			// A 32-character input comes out in groups of 8, 4, 4, 4 and 12.
			if (i == 8 || i == 12 || i == 16 || i == 20) {
				temp1 = temp1 + "-";
			}
			temp1 = temp1 + temp.charAt(temp.length() - i - 1);
		}

		temp = "";
		for (int i = 0; i < temp1.length(); i++) {
			int intTemp;
			intTemp = (int) temp1.charAt(i);
			if (intTemp >= 'a'&& intTemp <= 'f') {
				intTemp = i1[(intTemp - 'a')];
			} else if (intTemp >= '0'&& intTemp <= '9') {
				intTemp = i2[(intTemp - '0')];
			}
			temp = temp + (char) intTemp;
		}

		return temp;
	}

}
