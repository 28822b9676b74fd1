/*
 * Carries the body of an outgoing HTTP request, either as a raw string or as a JSON object, along
 * with its content type. The constructor fixes the content type, while the setters can replace
 * either body form later.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

import org.json.JSONObject;

public class HttpRequrstInputVO {

    private String dataStr;
    private JSONObject dataJson;
    private String contentType = "";

    public HttpRequrstInputVO(String contentType, String dataStr, JSONObject dataJson) {
        this.contentType = contentType;
        this.dataStr = dataStr;
        this.dataJson = dataJson;
    }

    public String getContentType() {
        return contentType;
    }

    public JSONObject getDataJson() {
        return dataJson;
    }

    public String getDataStr() {
        return dataStr;
    }

    public void setDataJson(JSONObject dataJson) {
        this.dataJson = dataJson;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }
}
