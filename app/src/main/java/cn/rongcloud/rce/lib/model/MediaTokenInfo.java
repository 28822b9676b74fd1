package cn.rongcloud.rce.lib.model;

/**
 * Reply of /user/get_image_token: the upload token, the upload host and the download host.
 */
public class MediaTokenInfo {
    private String token;
    private String server;
    private String domain;

    public String getToken() {
        return token;
    }

    public String getServer() {
        return server;
    }

    public String getDomain() {
        return domain;
    }
}
