package cn.rongcloud.rce.lib.model;

/**
 * Reply of /user/verify_code: the token that stands for the checked code.
 */
public class VerificationCodeInfo {
    private String code;

    public String getCode() {
        return code;
    }
}
