/*
 * Lazily creates one shared OkHttp client and sends plain GET requests through it asynchronously.
 * Results reach the caller only through the supplied OkHttp callback, which runs on OkHttp's
 * worker thread, not the caller's.
 */
package cn.rongcloud.rce.share.fetch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpClient2 {

    private static HttpClient2 instance;

    private OkHttpClient client;

    private HttpClient2() {
        client = new OkHttpClient();
    }

    public static HttpClient2 getInstance() {
        if (instance == null)
            instance = new HttpClient2();
        return instance;
    }

    public void request(String url, Callback callback) {
        Request request = new Request.Builder().url(url)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }
}
