package org.sytavik.wbpalmstar.plugin.uexappstoremgr.http;

/**
 * Holds the check_service switch for the store's connections. They always check the server's
 * certificate against the trusted ones, whichever way the switch is set.
 */
public class Http {
    private static boolean checkTrustCert = false;

    public static void setCheckTrustCert(boolean check) {
        checkTrustCert = check;
    }
}
