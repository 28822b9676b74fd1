package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

import android.database.DatabaseUtils;

/**
 * The signed-in user, static and shared process-wide. Stored apps and tiles are kept per user, so
 * the DAOs filter their rows with toDbSqlString and the search history is keyed by toSpKeyString.
 */
public class UserInfoVO {
    private static String tenantAccount = "undefined_null";
    private static String domainName = "undefined_null";
    private static String userName = "undefined_null";

    public static String getTenantAccount() {
        return tenantAccount;
    }

    public static void setTenantAccount(String tenantAccount) {
        UserInfoVO.tenantAccount = tenantAccount;
    }

    public static String getDomainName() {
        return domainName;
    }

    public static void setDomainName(String domainName) {
        UserInfoVO.domainName = domainName;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        UserInfoVO.userName = userName;
    }

    /**
     * The WHERE fragment that selects the current user's rows; the values are quoted as SQL
     * literals.
     */
    public static String toDbSqlString() {
        return "tenantAccount=" + DatabaseUtils.sqlEscapeString(String.valueOf(tenantAccount))
                + " and domainName=" + DatabaseUtils.sqlEscapeString(String.valueOf(domainName))
                + " and loginName=" + DatabaseUtils.sqlEscapeString(String.valueOf(userName));
    }

    public static String toSpKeyString() {
        return tenantAccount + "_" + domainName + "_" + userName + "_";
    }
}
