package cn.rongcloud.rce.lib.model.internal;

/**
 * The app server's reply envelope without its result: code 10000 is success.
 */
public class GsonBaseInfo {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
