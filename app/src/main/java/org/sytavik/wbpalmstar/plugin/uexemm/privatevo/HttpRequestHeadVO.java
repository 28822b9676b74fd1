package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * Extra request headers: the user id and the grid's jwt key.
 */
public class HttpRequestHeadVO {
    public String userId;
    public String jwtkey;

    public HttpRequestHeadVO(String userId, String jwtkey) {
        this.userId = userId;
        this.jwtkey = jwtkey;
    }
}
