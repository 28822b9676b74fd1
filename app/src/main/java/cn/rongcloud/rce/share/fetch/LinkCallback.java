/*
 * Receives a link preview's result: a parsed link, a failed fetch, or a bad URL.
 */
package cn.rongcloud.rce.share.fetch;

import cn.rongcloud.rce.share.model.Link;

public interface LinkCallback {

    void onSuccess(Link link);

    void onFailure();

    void onError();
}
