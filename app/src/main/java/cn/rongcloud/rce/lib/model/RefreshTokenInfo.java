package cn.rongcloud.rce.lib.model;

/**
 * Reply of /user/refresh_token: a new IM token.
 */
public class RefreshTokenInfo {
    private String token;

    public String getToken() {
        return token;
    }
}
