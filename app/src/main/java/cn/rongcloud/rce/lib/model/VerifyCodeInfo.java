package cn.rongcloud.rce.lib.model;

/**
 * Reply of the send-code requests: the code that the server sent.
 */
public class VerifyCodeInfo {
    private String code;

    public String getCode() {
        return code;
    }
}
