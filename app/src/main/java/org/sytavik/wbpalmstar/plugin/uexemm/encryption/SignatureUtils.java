/*
 * Derives identifiers from the app's signing certificate. It takes the hex MD5 of the first
 * signature, upper-cased, and either hashes that together with the package name into an app
 * identifier or compares it with a fixed expected digest.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class SignatureUtils {

    /**
     * The expected digest is compared without regard to case.
     */
    private static final String DEFAULT_SIGN_MD5 = "D382D671C6672CBA4B87980992CD9D77";

    /**
     * 获取当前软件的应用标识（签名MD5与包名拼接后的MD5）
     */
    public static String getCurrentAppIdentifier(final Context context){
        String signMD5 = getCurrentAppSignMD5(context);
        String currentAppPackageName = context.getPackageName();
        LogUtils.logDebugO("Cur Sign MD5:" + signMD5);
        LogUtils.logDebugO("Cur Pkg:" + currentAppPackageName);
        // getBytes uses the platform's default charset.
        return getMD5Code((signMD5 + currentAppPackageName).getBytes());
    }

    private static String getCurrentAppSignMD5(Context context) {
        String md5 = null;
        try {
            Signature signs[] = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is used, even when the package holds several.
            Signature sign = signs[0];
            md5 = getMD5Code(sign.toByteArray()).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    private static String getMD5Code(byte[] sign) {
        MessageDigest md5 = null;
        String result = null;
        // Null or empty input yields null rather than the digest of nothing.
        if (sign == null || sign.length == 0) {
            return null;
        }
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(sign);
            byte[] digest = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking turns a negative byte into 0..255, so -1 becomes 0xFF. Padding keeps
                // each byte to two digits, so 0x0A becomes "0a", giving 32 lower-case hex
                // characters.
                int temp = digest[i] & 0xFF;
                if (temp < 0x10) {
                    strBuf.append("0");
                }
                strBuf.append(Integer.toHexString(temp));
            }
            result = strBuf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static boolean isSignatureCorrect(Context context) {
        String curSignMd5 = getCurrentAppSignMD5(context);
        // A signature that cannot be read (null) never matches, so the result is false.
        return DEFAULT_SIGN_MD5.equalsIgnoreCase(curSignMd5);
    }
}
