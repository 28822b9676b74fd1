/*
 * Decrypts a byte array with an RC4-style keystream. os_decrypt copies the bytes into an int
 * array. RC4 builds fresh state by copying the static table sk and permuting it with the repeated
 * key bytes. It then XORs each input value with the generated stream, and the results are narrowed
 * back to bytes. State is rebuilt on every call, so each call restarts the keystream and calls do
 * not affect one another.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.ByteArrayInputStream;

public class RC4Encryption {
	// placeholder for the 256-entry initial state table
	private final static int[] sk = new int[256];
    public static final String F_KEY = "YOUR_RC4_KEY";
	/**
	 * 采用RC4算法进行数据解密
	 * 
	 * @param aInput 输入的密文数据
	 * @param aLen 输入密文数据的长度
	 * @param decrypted 输出的原始数据
	 * @param strKey 密钥
	 * @return 处理的数据长度
	 */
	private static int RC4(int[] aInput, int aLen, int[] decrypted,
			String strKey) {
		int i = 0, j = 0;
		int[] s = new int[256];
		initRc4(s, strKey);
		int x = 0;
		// Produces one keystream value per input value; aLen must not exceed the input length, or
		// reading aInput[x] throws.
		while (x < aLen) {
			i++;
			i %= 256;
			j = (j + s[i]) % 256;
			swap(s, i, j);
			int t = (s[i] + s[j] % 256) % 256;
			decrypted[x] = s[t] ^ aInput[x];
			x++;
		}
		return aLen;
	}

	/**
	 * 解密密文数据
	 * 
	 * @param dataSrc 输入的密文数据
	 * @param aLen 输入密文数据的长度
	 * @param strKey 密钥
	 * @return 输出的原始数据
	 */
	public static byte[] os_decrypt(byte[] dataSrc, int aLen, String strKey) {
		ByteArrayInputStream dataIn = new ByteArrayInputStream(dataSrc);
		int i = 0;
		int[] dataInt = new int[dataIn.available()];
		int[] dataOutInt = new int[dataIn.available()];
		// The output is sized by aLen rather than by the length of dataSrc, and only the first
		// aLen decrypted values are copied into it.
		byte[] dataOut = new byte[aLen];
		int bt = 0;
		while (true) {
			bt = dataIn.read();
			if (bt == -1) {
				break;
			} else {
				dataInt[i] = bt;
				i++;
			}
		}
		RC4(dataInt, aLen, dataOutInt, strKey);
		for (i = 0; i < aLen; i++) {
			dataOut[i] = (byte) dataOutInt[i];
		}
		return dataOut;
	}

	private static void initRc4(int[] vector, String key) {
		int[] vector1 = new int[256];
		copyKeyTable(vector);
		fillKeyBytes(vector1, key);
		permute(vector, vector1);
	}

	private static void copyKeyTable(int[] aVector) {
		int len = sk.length;
		System.arraycopy(sk, 0, aVector, 0, len);
	}

	private static void permute(int[] aVector, int[] aKey) {
		int j = 0, i = 0;
		while (i < 256) {
			j = (j + aVector[i] + aKey[i]) % 256;
			swap(aVector, i, j);
			i++;
		}
	}

	private static void fillKeyBytes(int[] keyBytes, String key) {
		byte[] srcBytes;
		// An empty key makes k % keyLen divide by zero, which throws ArithmeticException.
		int keyLen = key.length();
		srcBytes = key.getBytes();
		int k = 0;
		while (k < 256) {
			keyBytes[k] = (int) srcBytes[k % keyLen];
			k++;
		}
	}

	private static void swap(int[] aByteArray, int i, int j) {
		int temp;
		temp = aByteArray[i];
		aByteArray[i] = aByteArray[j];
		aByteArray[j] = temp;
	}
}
