/*
 * Seven shared string keys. The fields are public static but not final, so reassigning one changes
 * it for every reader.
 */
package cn.rongcloud.rce.emergencyaddress.utils;

public class IntentKeys {

    public static String userId = "USER_ID";
    public static String userName = "USER_NAME";
    public static String crumbData = "CRUMB_DATA";
    public static String targetId = "targetId";
    public static String conversationType = "conversationType";
    public static String isFromMyOrganize = "isFromMyOrganize";
    public static String position = "POSITION";
}
