package org.sytavik.wbpalmstar.plugin.uexappstoremgr.http;

/**
 * Holds whether the server's certificate is to be checked, as the check_service switch sets it.
 */
public class Http {
    private static boolean checkTrustCert = false;

    public static void setCheckTrustCert(boolean check) {
        checkTrustCert = check;
    }

    public static boolean isCheckTrustCert() {
        return checkTrustCert;
    }
}
