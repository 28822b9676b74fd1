package cn.rongcloud.rce.lib.model;

/**
 * Reply of /user/register; the caller reads nothing from it but success.
 */
public class RegisterInfo {
}
