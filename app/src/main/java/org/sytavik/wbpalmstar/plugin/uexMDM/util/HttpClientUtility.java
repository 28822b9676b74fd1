/*
 * Builds Apache HttpClient instances, choosing between a client-certificate HTTPS setup and a
 * plain or default one. setCertificate stores a path, a password and an on/off flag in static
 * fields. getNewHttpClient reads that flag on each call, so setCertificate must run first for
 * certificate mode to apply. In certificate mode the PKCS#12 key store is loaded once per file
 * name and cached in a static map shared by all later calls. Any exception while building a client
 * is logged and replaced by a default DefaultHttpClient, so every path returns a non-null client.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientUtility {

    private static String mPath = null;
    private static String mPassWord = null;
    private static boolean mIsCertificate = false;
    // Loaded key stores, keyed by the certificate file name
    private static HashMap<String, KeyStore> KEY_STORE = new HashMap<String, KeyStore>();
    private static final String keyType = "pkcs12";

    /**
     * Connect and read timeout in milliseconds, applied only by getHttpsClient; getHttpClient sets
     * no timeouts.
     */
    private static final int TIME_OUT = 20000;


    /**
     * str is the target URL. It picks the client type only when certificate mode is off; otherwise
     * it is only handed to addPort.
     */
    public static HttpClient getNewHttpClient(Context context, String str) {
        HttpClient httpClient = null;
        if (mIsCertificate) {
            addPort(str);
            httpClient = getHttpsClient(context);
        } else {
            httpClient = getHttpClient(str);
        }
        return httpClient;
    }

    public static void setCertificate(boolean isCertificate, String passWord,
            String path) {
        mIsCertificate = isCertificate;
        mPassWord = passWord;
        mPath = path;
    }


    /**
     * Parses str and logs when it has no explicit port, since URL.getPort returns -1 then. A
     * malformed URL only prints a stack trace.
     */
    private static void addPort(String str) {

        try {
            URL url = new URL(str);

            int port = url.getPort();

            if (port <= 0) {
                LogUtils.o("port is illegal: " + port);
            } else {
                String portStr = url.getProtocol();
                if (portStr.equals("")) {

                }

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


    }

    private static HttpClient getHttpClient(String str) {
        DefaultHttpClient client;

        try {
            // A null or empty URL, and any URL not starting with the lowercase prefix "https",
            // gets a default DefaultHttpClient.
            if (TextUtils.isEmpty(str)) {
                client = new DefaultHttpClient();
            } else if (str.startsWith("https")) {

                addPort(str);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
                SchemeRegistry schReg = new SchemeRegistry();
                schReg.register(new Scheme("http", PlainSocketFactory
                                .getSocketFactory(),
                        80));
                // Uses the library's default SSL factory, so no client certificate is presented
                // here. The hostname verifier is set to the browser-compatible mode.
                SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
                factory
                        .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                schReg.register(new Scheme("https", factory, 443));
                ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                        params, schReg);
                client = new DefaultHttpClient(conMgr, params);
            } else {
                client = new DefaultHttpClient();
            }
        } catch (Exception e) {
            LogUtils.oe("getHttpClient", e);
            client = new DefaultHttpClient();
        }
        return client;
    }

    private static HttpClient getHttpsClient(Context context) {
        DefaultHttpClient client;
        InputStream is = null;

        try {

            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            HttpClientParams.setRedirecting(httpParams, true);


            int indexOf = mPath.lastIndexOf('/');
            String sslPath = mPath.substring(indexOf);
            KeyStore kStore = KEY_STORE.get(sslPath);
            if (kStore == null) {

                if (mPath.startsWith("file:///android_asset/")) {
                    is = context.getAssets().open(
                            mPath.substring("file:///android_asset/".length()));
                } else if (mPath.startsWith("file:///sdcard")) {
                    is = new FileInputStream(mPath.substring("file://".length()));
                } else {
                    is = new FileInputStream(mPath);
                }

                kStore = KeyStore.getInstance(keyType);
                // A wrong password or a non-PKCS#12 file throws here, nothing is cached, and the
                // default client is returned. A null password throws NullPointerException with the
                // same outcome.
                kStore.load(is, mPassWord.toCharArray());
                KEY_STORE.put(sslPath, kStore);
            }

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            // The currently set password is passed along with the store, including when the store
            // comes from the cache.
            SSLSocketFactory factory = new MySSLSocketFactory(kStore, mPassWord);
            factory
                    .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme("https", factory, 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                    httpParams, schemeRegistry);
            client =  new DefaultHttpClient(conMgr, httpParams);

        } catch (Exception e) {
            LogUtils.oe("getHttpsClient", e);
            client = new DefaultHttpClient();
        } finally {
            // The stream exists only when the key store was just loaded; it is closed whether
            // loading succeeded or not.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return client;
    }

}
