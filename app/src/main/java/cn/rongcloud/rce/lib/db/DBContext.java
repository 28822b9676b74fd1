/*
 * Wraps a Context so that every database file name gets the user id as a prefix, which gives each
 * user separate databases. Both openOrCreateDatabase overrides resolve their path through
 * getDatabasePath.
 */
package cn.rongcloud.rce.lib.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

@Deprecated
public class DBContext extends ContextWrapper {

    public DBContext(Context base, String userId) {
        super(base);
        this.userId = userId;
    }

    private String userId;

    @Override
    public File getDatabasePath(String name) {
        // With userId "u1" and name "rce.db", the file is "u1_rce.db" in the usual database
        // directory.
        File f = super.getDatabasePath(userId + "_" + name);
        // Creates the parent directory first, so that opening the file does not fail.
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        return f;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
        SQLiteDatabase.CursorFactory factory) {
        // The mode argument is ignored; the database opens at the prefixed path.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }

}
