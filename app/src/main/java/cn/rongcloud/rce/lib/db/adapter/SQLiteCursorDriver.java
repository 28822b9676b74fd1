/*
 * Runs a query with a cursor factory and bind arguments. It is also told when the resulting cursor
 * is requeried, deactivated or closed, and can replace the bind arguments for later runs.
 */
package cn.rongcloud.rce.lib.db.adapter;

import android.database.Cursor;

public interface SQLiteCursorDriver {
    public Cursor query(android.database.sqlite.SQLiteDatabase.CursorFactory factory, String[] bindArgs);
    public void cursorRequeried(Cursor cursor);
    public void cursorClosed();
    public void setBindArguments(String[] bindArgs);
    public void cursorDeactivated();
}
