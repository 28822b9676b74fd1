/*
 * Hashes signing certificates: the running app's through PackageManager, or an APK file's through
 * reflection on the platform's hidden package parser. Each path passes its certificate bytes to
 * getMD5Code, which returns lowercase hex. getCurrentAppSignMD5 uppercases that result,
 * getCurrentAppIdentifier hashes it joined with the package name, and isSignatureCorrect compares
 * it with DEFAULT_SIGN_MD5, ignoring case. Failures are caught and printed, and null is returned
 * instead of an exception.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.encryption;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class SignatureUtils {

	private static final String TAG = "SignatureUtils";
	private static final String DEFAULT_SIGN_MD5 = "";

	/**
	 * Builds a parser for the path and parses with GET_SIGNATURES, then calls collectCertificates
	 * to fill mSignatures before the first entry is hashed. Any failed reflective lookup or call,
	 * or an empty signature array, lands in the catch and gives null.
	 */
	private static String getAPKSignaturesMD5(String archiveFilePath) {
		String md5Code = null;
		try {
			Class<?> packageParserClz = Class
					.forName("android.content.pm.PackageParser");
			Object packageParser = packageParserClz.getConstructor(
					String.class).newInstance(archiveFilePath);
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			File sourceFile = new File(archiveFilePath);

			Method method1 = packageParserClz.getDeclaredMethod(
					"parsePackage", File.class, String.class,
					DisplayMetrics.class, int.class);
			Object pkgObj = method1.invoke(packageParser, sourceFile,
					archiveFilePath, metrics, PackageManager.GET_SIGNATURES);

			Method method2 = packageParserClz.getDeclaredMethod(
					"collectCertificates", pkgObj.getClass(), int.class);
			method2.invoke(packageParser, pkgObj, PackageManager.GET_SIGNATURES);
			Field field = pkgObj.getClass().getDeclaredField("mSignatures");
			Signature[] signatures = (Signature[]) field.get(pkgObj);
			md5Code = getMD5Code(signatures[0].toByteArray());
			Log.i(TAG, "apk Signature MD5:" + md5Code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Code;
	}

	public static String getCurrentAppIdentifier(Context con) {
		String md5Sig = getCurrentAppSignMD5(con);
		String pkgName = con.getPackageName();
		LogUtils.o("Cur Sign MD5:" + md5Sig);
		LogUtils.o("Cur Pkg:" + pkgName);
		// A null signature hash joins as the text null, so an identifier is still produced from
		// the package name.
		return getMD5Code((md5Sig + pkgName).getBytes());
	}

	private static String getCurrentAppSignMD5(Context con) {
		String md5Code = null;
		try {
			PackageInfo packageInfo = con.getPackageManager().getPackageInfo(
					con.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is hashed; any further certificates are ignored.
			md5Code = getMD5Code(packageInfo.signatures[0].toByteArray())
					.toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Code;
	}

	private static String getMD5Code(final byte[] value) {
		String md5Code = null;
		if (value == null || value.length == 0) {
			return md5Code;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("");
			md.reset();
			md.update(value);
			byte[] temp = md.digest();
			StringBuffer tempSb = new StringBuffer();
			for (int j = 0; j < temp.length; j++) {
				// Masks the byte to 0-255 and pads values below 0x10, so each byte gives two hex
				// digits: -1 gives ff and 10 gives 0a.
				int tempInt = temp[j] & 0xff;
				if (tempInt < 0x10) {
					tempSb.append("0");
				}
				tempSb.append(Integer.toHexString(tempInt));
			}
			md5Code = tempSb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5Code;
	}

	public static boolean isSignatureCorrect(Context con) {
		String MD5 = getCurrentAppSignMD5(con);
		// equalsIgnoreCase returns false for a null argument, so a failed signature lookup never
		// counts as correct.
		boolean result = DEFAULT_SIGN_MD5.equalsIgnoreCase(MD5);
		return result;
	}
}
