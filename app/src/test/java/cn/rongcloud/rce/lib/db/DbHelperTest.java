/*
 * Opens DbHelper's database for user u1 and checks its version and file name. It then makes the
 * file look like version 17 by dropping t_group's vchar_p3 and lowering the version. Reopening
 * must restore the column at version 18 and keep a row inserted into t_staff. A second test checks
 * that DbHelper.sqliteEscape makes a LIKE with ESCAPE '/' match a slash as a literal character.
 */
package cn.rongcloud.rce.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;

/** The per-user database: created at version 18, and an older file upgraded in place. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /**
     * LIMIT 0 returns no rows, but the cursor still carries the table's column names.
     * getColumnIndex gives -1 for a name that is not among them.
     */
    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            return cursor.getColumnIndex(column) != -1;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void opensPerUserDatabaseAndUpgradesFromVersion17() {
        Context context = RuntimeEnvironment.getApplication();
        DbHelper helper = new DbHelper(context, "u1", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(18, db.getVersion());
        // The database file name is the user id followed by _rce_db, which gives one file for each
        // user.
        assertTrue(context.getDatabasePath("u1_rce_db").exists());
        db.execSQL("INSERT INTO t_staff(uid, name) VALUES ('u2', 'Li Na')");
        // make the file look like version 17: t_group without vchar_p3
        db.execSQL("ALTER TABLE t_group DROP COLUMN vchar_p3");
        // Lowering the stored version to 17 makes the next open of the helper run the upgrade from
        // 17 to 18.
        db.setVersion(17);
        helper.close();

        helper = new DbHelper(context, "u1", null);
        db = helper.getWritableDatabase();
        assertEquals(18, db.getVersion());
        // The t_staff row inserted before the downgrade still being there shows the upgrade alters
        // the tables in place rather than recreating them.
        assertTrue(hasColumn(db, "t_group", "vchar_p3"));
        Cursor cursor = db.rawQuery("SELECT name FROM t_staff WHERE uid = 'u2'", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Li Na", cursor.getString(0));
        cursor.close();
        helper.close();
    }

    @Test
    public void anEscapedKeywordWithASlashMatchesOnlyThatText() {
        DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication(), "u1", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The two names differ only by the slash. If it were left unescaped, ESCAPE '/' would read
        // "/D" as a plain D, the pattern would become %RD%, and only RD Lab would match.
        db.execSQL("INSERT INTO t_depart(uid, name) VALUES ('d1', 'R/D Lab'), ('d2', 'RD Lab')");
        Cursor cursor = db.rawQuery("SELECT name FROM t_depart WHERE name LIKE ? ESCAPE '/'",
                new String[]{"%" + DbHelper.sqliteEscape("R/D") + "%"});
        assertTrue(cursor.moveToFirst());
        assertEquals("R/D Lab", cursor.getString(0));
        assertEquals(1, cursor.getCount());
        cursor.close();
        helper.close();
    }
}
