/*
 * Adds a column to an SQLite table only when the table lacks it, so an upgrade step can safely run
 * more than once.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppCanDatabaseUtils {

    /** Adds the column to the table unless the table has it already. */
    public static void addColumn(SQLiteDatabase db, String table, String column, String type) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                    return;
                }
            }
        } finally {
            cursor.close();
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }
}
