package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * A user's CA certificate for login: whether CA login is on, the CA host, the user and the stored certificate file.
 */
public class AppCanCertVO {
    public boolean isCaAuth;
    public String caUrl;
    public String userName;
    public String certPath;
    public String certPwd;
}
