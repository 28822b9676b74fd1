package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS connections of the EMM calls, with the app's client certificate where one is set. They always check the
 * server's certificate against the trusted ones; check_service is kept as the callers set it.
 */
public class Http {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static boolean checkTrustCert = false;

    public static void setCheckTrustCert(boolean check) {
        checkTrustCert = check;
    }

    public static HttpsURLConnection getHttpsURLConnection(URL url) throws Exception {
        return (HttpsURLConnection) url.openConnection();
    }

    /** A connection that shows the PKCS#12 client certificate at path (a file, or file:///android_asset/...). */
    public static HttpsURLConnection getHttpsURLConnectionWithCert(URL url, String password, String path,
            Context context) throws Exception {
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = path.startsWith(ASSET_PREFIX)
                ? context.getAssets().open(path.substring(ASSET_PREFIX.length())) : new FileInputStream(path);
        try {
            keyStore.load(in, pwd);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pwd);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        HttpsURLConnection connection = getHttpsURLConnection(url);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        return connection;
    }
}
