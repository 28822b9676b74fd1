/*
 * Reports a fixed backend choice: Android's built-in SQLite.
 */
package cn.rongcloud.rce.lib.db;

public class DbUtil {

    static boolean useAndroidSqLite() {
        return true;
    }
}
