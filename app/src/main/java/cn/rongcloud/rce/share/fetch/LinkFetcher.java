/*
 * Turns a shared URL into a link preview. fetch validates the URL and hands the GET to the shared
 * HTTP client, passing itself as the OkHttp callback. onResponse then parses the page body into a
 * Link. Each outcome is forwarded to the LinkCallback, and those callbacks run on OkHttp's thread,
 * not the UI thread.
 */
package cn.rongcloud.rce.share.fetch;

import android.content.Context;

import cn.rongcloud.rce.share.model.Link;
import cn.rongcloud.rce.share.parse.LinkParser;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LinkFetcher implements Callback{

    private String shareUrl;

    private URL url;

    private LinkCallback callback;

    public LinkFetcher(Context context, String shareUrl, LinkCallback callback) {
        this.shareUrl = shareUrl;
        this.callback = callback;
    }

    public void fetch() {
        try {
            // Building the URL first rejects a malformed address through onError before any
            // request is made. The parsed URL is kept for onResponse, because the parser needs it
            // for the host and to resolve relative image paths.
            url = new URL(shareUrl);
            String html = null;
            if (html == null) {
                HttpClient2.getInstance().request(shareUrl, this);
            } else {
                callback.onSuccess(null);
            }
        } catch (Exception e) {
            callback.onError();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure();
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // body.string() reads the whole body. A null Link from the parser and any
                    // exception both end in onFailure.
                    Link link = LinkParser.parse(url, body.string());
                    if (link != null) {
                        callback.onSuccess(link);
                    } else {
                        callback.onFailure();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure();
                }
            }
        } else {
            response.close();
            callback.onFailure();
        }
    }
}
