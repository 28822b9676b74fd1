// Stand-in for SQLCipher's SQLiteDatabase (the served AAR needs its Android-only native library, which does not load on the JVM): hands on to android.database.sqlite, without encryption.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forwards every other call straight to the wrapped platform handle, so it differs from SQLCipher
 * only in opening, loadLibs and rawExecSQL, where keys are dropped rather than used to encrypt.
 */
public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)\\s*(ATTACH\\s+DATABASE\\s+.*?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*");
    private static final Pattern EXPORT = Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*");

    /**
     * Has no methods, unlike SQLCipher's factory interface, and the openers below pass null in
     * place of any factory they are given.
     */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing native to load: the platform's SQLite does the work. */
    public static void loadLibs(Context context) {
    }

    /**
     * The password is ignored and the file is opened as plain SQLite, whereas SQLCipher keys and
     * encrypts the database with it.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    /**
     * The password and the factory are dropped here too, and the flags go to the platform opener
     * unchanged.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    /**
     * Runs SQL as is, with SQLCipher's two statements in plain form: ATTACH … KEY attaches
     * without a key, and sqlcipher_export('name') copies every table and index into that schema.
     */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        // SQLCipher attaches the file encrypted with the given key; here the KEY clause is cut off
        // and the file is attached without encryption.
        if (attach.matches()) {
            db.execSQL(attach.group(1));
        } else if (export.matches()) {
            // Copies the schema and rows into the attached database unencrypted, whereas
            // SQLCipher's export writes them under that database's key.
            String schema = export.group(1);
            Cursor cursor = db.rawQuery("SELECT type, name, sql FROM sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'index'", null);
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    String create = cursor.getString(2).replaceFirst("(?i)^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)", "$1" + schema + ".");
                    db.execSQL(create);
                    if ("table".equals(cursor.getString(0))) {
                        db.execSQL("INSERT INTO " + schema + ".\"" + name + "\" SELECT * FROM main.\"" + name + "\"");
                    }
                }
            } finally {
                cursor.close();
            }
            if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'sqlite_sequence'") > 0) {
                db.execSQL("INSERT INTO " + schema + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
        } else {
            db.execSQL(sql);
        }
    }

    public void acquireReference() { db.acquireReference(); }

    public void releaseReference() { db.releaseReference(); }

    @SuppressWarnings("deprecation")
    public void releaseReferenceFromContainer() { db.releaseReferenceFromContainer(); }

    public void beginTransaction() { db.beginTransaction(); }

    public void beginTransactionWithListener(final SQLiteTransactionListener listener) {
        db.beginTransactionWithListener(new android.database.sqlite.SQLiteTransactionListener() {
            @Override
            public void onBegin() { listener.onBegin(); }

            @Override
            public void onCommit() { listener.onCommit(); }

            @Override
            public void onRollback() { listener.onRollback(); }
        });
    }

    public void setTransactionSuccessful() { db.setTransactionSuccessful(); }

    public void endTransaction() { db.endTransaction(); }

    public boolean inTransaction() { return db.inTransaction(); }

    public void close() { db.close(); }

    public SQLiteStatement compileStatement(String sql) { return new SQLiteStatement(db.compileStatement(sql)); }

    public int delete(String table, String whereClause, String[] whereArgs) { return db.delete(table, whereClause, whereArgs); }

    public void execSQL(String sql) { db.execSQL(sql); }

    public void execSQL(String sql, Object[] bindArgs) { db.execSQL(sql, bindArgs); }

    public long getMaximumSize() { return db.getMaximumSize(); }

    public long getPageSize() { return db.getPageSize(); }

    public String getPath() { return db.getPath(); }

    @SuppressWarnings("deprecation")
    public Map<String, String> getSyncedTables() { return db.getSyncedTables(); }

    public int getVersion() { return db.getVersion(); }

    public void setVersion(int version) { db.setVersion(version); }

    public long insert(String table, String nullColumnHack, ContentValues values) { return db.insert(table, nullColumnHack, values); }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) { return db.insertOrThrow(table, nullColumnHack, values); }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public boolean isDbLockedByCurrentThread() { return db.isDbLockedByCurrentThread(); }

    @SuppressWarnings("deprecation")
    public boolean isDbLockedByOtherThreads() { return db.isDbLockedByOtherThreads(); }

    public boolean isOpen() { return db.isOpen(); }

    public boolean isReadOnly() { return db.isReadOnly(); }

    @SuppressWarnings("deprecation")
    public void markTableSyncable(String table, String foreignKey, String updateTable) { db.markTableSyncable(table, foreignKey, updateTable); }

    @SuppressWarnings("deprecation")
    public void markTableSyncable(String table, String updateTable) { db.markTableSyncable(table, updateTable); }

    public boolean needUpgrade(int newVersion) { return db.needUpgrade(newVersion); }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) { return db.rawQuery(sql, selectionArgs); }

    public long replace(String table, String nullColumnHack, ContentValues values) { return db.replace(table, nullColumnHack, values); }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) { return db.replaceOrThrow(table, nullColumnHack, values); }

    public void setLocale(Locale locale) { db.setLocale(locale); }

    @SuppressWarnings("deprecation")
    public void setLockingEnabled(boolean lockingEnabled) { db.setLockingEnabled(lockingEnabled); }

    public void setMaxSqlCacheSize(int cacheSize) { db.setMaxSqlCacheSize(cacheSize); }

    public long setMaximumSize(long numBytes) { return db.setMaximumSize(numBytes); }

    public void setPageSize(long numBytes) { db.setPageSize(numBytes); }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) { return db.update(table, values, whereClause, whereArgs); }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    @SuppressWarnings("deprecation")
    public boolean yieldIfContended() { return db.yieldIfContended(); }

    public boolean yieldIfContendedSafely() { return db.yieldIfContendedSafely(); }

    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) { return db.yieldIfContendedSafely(sleepAfterYieldDelay); }
}
