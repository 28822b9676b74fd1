/*
 * Holds an HTTP response's status code and body text. setResponseCode writes the field that
 * getStatusCode reads, and both values start as 0 and null.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

public class HttpRequrstResultVO {

    private int statusCode;
    private String result;

    public String getResult() {
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setResponseCode(int responseCode) {
        this.statusCode = responseCode;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
