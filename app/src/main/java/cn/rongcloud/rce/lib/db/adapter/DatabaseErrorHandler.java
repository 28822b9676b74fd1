/*
 * Callback that receives the adapter-layer database when it is found corrupt.
 */
package cn.rongcloud.rce.lib.db.adapter;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
