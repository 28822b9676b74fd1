/*
 * Builds connections to the app store server and runs blocking requests on them, returning the
 * response code and body in a result object. Every request goes through getHttpURLConnection,
 * which sets the timeouts. When setCertificate has turned client certification on and the
 * connection is https, it also loads the PKCS12 file and installs an SSL socket factory that
 * presents it. The certificate settings are static and shared by all later connections, so
 * setCertificate must be called before the requests it should affect. The list helpers post their
 * params as a form and reshape the reply with the store's data parser.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.http;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoteDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * HTTP to the app store server. Requests are forms; the store's list requests send their params as
 * one field, jsonObj, holding JSON. Replies of the list requests are turned from the server's
 * {ret, data, msg} into {status, key: data} by AppStoteDataParser.changeToV3Result.
 */
public class AppStoteHttpURLConnection {

    /** Told when an asynchronous request has its (reshaped) reply, on the main thread. */
    public interface HttpRequestMgr {
        void onRequestComplete(String data);
    }

    /**
     * Shared by every later connection and changed only through setCertificate.
     */
    private static boolean isCertificate = false;
    private static String certPath;
    private static String certPassword;

    /**
     * With certification on, connections over https present the client certificate at certPath
     * (a PKCS12 file) with its password.
     */
    public static void setCertificate(boolean certificate, String path, String password) {
        isCertificate = certificate;
        certPath = path;
        certPassword = password;
    }

    /**
     * Null encodes as the empty string, and an empty charset means UTF-8. If the charset name is
     * not supported, value comes back unencoded, which means null for a null value.
     */
    public static String uriEncode(String value, String charset) {
        try {
            return URLEncoder.encode(value == null ? "" : value, TextUtils.isEmpty(charset) ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Returns null when the URL cannot be opened or the certificate cannot be loaded; the failure
     * is only logged. The client key is loaded again from the file for each https connection.
     */
    public static HttpURLConnection getHttpURLConnection(Context context, String url, int connectTimeout,
            int readTimeout) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (conn instanceof HttpsURLConnection && isCertificate && !TextUtils.isEmpty(certPath)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                // A null password becomes an empty one, and the same array unlocks both the store
                // and its keys.
                char[] password = certPassword == null ? new char[0] : certPassword.toCharArray();
                InputStream in = new FileInputStream(certPath);
                try {
                    keyStore.load(in, password);
                } finally {
                    in.close();
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                // Null trust managers leave server checking to the platform defaults, so only the
                // client side is changed.
                ssl.init(kmf.getKeyManagers(), null, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
            }
            return conn;
        } catch (Exception e) {
            LogUtils.oe("getHttpURLConnection", e);
            return null;
        }
    }

    /**
     * Sends a GET when form is null and a UTF-8 form POST otherwise, with 30 s to connect and 60 s
     * to read. The result carries the response code, and the body only for codes below 400. If the
     * connection can't be made or an exception is thrown, the object keeps only what was set
     * before the failure, so a caller must check both fields.
     */
    private static HttpRequrstResultVO request(Context context, WWidgetData wgtData, String url, String form) {
        HttpRequrstResultVO resultVO = new HttpRequrstResultVO();
        HttpURLConnection conn = getHttpURLConnection(context, url, 30 * 1000, 60 * 1000);
        if (conn == null) {
            return resultVO;
        }
        try {
            // Without widget data, no appverify header is sent.
            if (wgtData != null) {
                conn.setRequestProperty("appverify", AppStoreUtils.getAppVerifyCode(wgtData));
            }
            if (form != null) {
                conn.setRequestMethod("POST");
                // Output must be enabled before getOutputStream is called, and the header must be
                // set before the body is written.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            resultVO.setResponseCode(code);
            // For codes of 400 and up the body is not read, so a 404 leaves the result unset and
            // keeps only the code.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null && code < 400) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                resultVO.setResult(bytes.toString("UTF-8"));
            }
        } catch (Exception e) {
            LogUtils.oe("request " + url, e);
        } finally {
            // Runs on success and failure alike, so the connection is released after either the
            // code or the exception has been handled.
            conn.disconnect();
        }
        return resultVO;
    }

    public static HttpRequrstResultVO sendGetRequest(Context context, WWidgetData wgtData, String url) {
        return request(context, wgtData, url, null);
    }

    public static HttpRequrstResultVO sendPostRequestByFrom(Context context, WWidgetData wgtData, String url,
            JSONObject params) {
        return request(context, wgtData, url, AppStoteDataParser.jsonToFromString(params));
    }

    /**
     * Params pass through putDataToJsonObj and then jsonToFromString before posting.
     * changeToV3Result then reshapes the reply so its data sits under key; a result left unset by
     * a failure is passed to it as well.
     */
    public static HttpRequrstResultVO downLoadAppList(Context context, WWidgetData wgtData, String url,
            JSONObject params, String key) {
        HttpRequrstResultVO resultVO = request(context, wgtData, url,
                AppStoteDataParser.jsonToFromString(AppStoteDataParser.putDataToJsonObj(params)));
        return AppStoteDataParser.changeToV3Result(resultVO, key);
    }

    /**
     * Same as the five-argument form with the key "info"; note that url comes first here.
     */
    public static HttpRequrstResultVO downLoadAppList(String url, Context context, WWidgetData wgtData,
            JSONObject params) {
        return downLoadAppList(context, wgtData, url, params, "info");
    }

    /**
     * Posts the params from changeSoftTokenToJson to the category list URL, with the reply's data
     * placed under "info".
     */
    public static HttpRequrstResultVO downLoadCategoryList(Context context, WWidgetData wgtData) {
        return downLoadAppList(AppStoreURLMgr.getUrlCategoryList(), context, wgtData,
                AppStoteDataParser.changeSoftTokenToJson(context));
    }
}
