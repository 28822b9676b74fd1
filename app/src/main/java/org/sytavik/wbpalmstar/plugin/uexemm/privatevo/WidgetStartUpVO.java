/*
 * Holds a result string and an error code, which stay an empty string and -1 until the setters
 * replace them.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

public class WidgetStartUpVO {

    private String result = "";
    private int errorCode = -1;

    public int getErrorCode() {
        return errorCode;
    }

    public String getResult() {
        return result;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
