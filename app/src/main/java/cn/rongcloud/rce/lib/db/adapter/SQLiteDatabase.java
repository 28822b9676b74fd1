/*
 * Wraps exactly one engine, either the platform's android.database.sqlite.SQLiteDatabase or
 * SQLCipher's net.sqlcipher.database.SQLiteDatabase, behind one API so callers need not know which
 * engine is in use. Each instance method checks whether the platform field is set and forwards to
 * it; otherwise it forwards the same call to the SQLCipher field. Some operations have no
 * SQLCipher path and throw IllegalStateException when SQLCipher backs the instance. The
 * factory-based query methods throw with either engine. The static openDatabase chooses the engine
 * by whether SQLCipher is on the classpath, and the package-private getters let the open helper in
 * this package unwrap the engine.
 */
package cn.rongcloud.rce.lib.db.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Pair;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Exposes methods to manage a SQLite database.
 */
public class SQLiteDatabase {
    /**
     * Open the database for reading only.
     */
    public final static int OPEN_READONLY = 0x00000001;
    /**
     * Open the database for reading and writing.
     */
    public final static int OPEN_READWRITE = 0x00000000;
    private final static int OPEN_READ_MASK = 0x00000001;
    /**
     * Specify maximum number of cached statements per database connection.
     */
    public final static int MAX_SQL_CACHE_SIZE = 100;

    /**
     * Bit flag with the platform's own value. openDatabase hands the whole flags word unchanged to
     * the engine it opens, so flags are ORed together; for example, OPEN_READONLY |
     * NO_LOCALIZED_COLLATORS gives 0x11.
     */
    public static final int NO_LOCALIZED_COLLATORS = 0x10;

    /**
     * Create the database file if it doesn't already exist.
     */
    public static final int CREATE_IF_NECESSARY = 0x10000000;

    /**
     * Optimization for databases with high transaction rates: use write-ahead
     * logging instead of a rollback log.
     */
    public static final int ENABLE_WRITE_AHEAD_LOGGING = 1 << 29;

    private static final String[] CONFLICT_VALUES = new String[]
            {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};

    /**
     * Platform engine, set only when the instance was built from a platform database. Every method
     * tests this field first, so it decides which engine serves each call.
     */
    private android.database.sqlite.SQLiteDatabase sqLiteDatabase;

    /**
     * SQLCipher engine, used by every method whenever the platform field is null. Each constructor
     * sets only one of the two fields, so the argument must be non-null; with a null argument the
     * first forwarded call fails with NullPointerException.
     */
    private net.sqlcipher.database.SQLiteDatabase cipherSqLiteDatabase;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public SQLiteDatabase(net.sqlcipher.database.SQLiteDatabase cipherSqLiteDatabase) {
        this.cipherSqLiteDatabase = cipherSqLiteDatabase;
    }

    /**
     * Probes for SQLCipher's open-helper class by name. If the class loads, the file is opened
     * through SQLCipher with the password. If ClassNotFoundException is thrown, the platform
     * engine opens the file instead and the password goes unused. Any other failure from either
     * open propagates to the caller. The flags reach the engine unchanged; for example,
     * OPEN_READWRITE | CREATE_IF_NECESSARY = 0x10000000 opens for writing and creates a missing
     * file.
     */
    public static SQLiteDatabase openDatabase(String name, String password,
                                              int flags) {
        android.database.sqlite.SQLiteDatabase sqLiteDatabase = null;
        net.sqlcipher.database.SQLiteDatabase cipherSqLiteDatabase = null;
        try {
            Class.forName("net.sqlcipher.database.SQLiteOpenHelper");
            cipherSqLiteDatabase = net.sqlcipher.database.SQLiteDatabase.openDatabase(name, password, null, flags);
        } catch (ClassNotFoundException e) {
            sqLiteDatabase = android.database.sqlite.SQLiteDatabase.openDatabase(name, null, flags);
        }
        // The local that ended up non-null chooses the constructor. After a successful SQLCipher
        // open the platform local is still null, so the SQLCipher branch is taken.
        if (sqLiteDatabase != null) {
            return new SQLiteDatabase(sqLiteDatabase);
        } else {
            return new SQLiteDatabase(cipherSqLiteDatabase);
        }
    }

    /**
     * Reference count of the wrapped engine object; each acquireReference needs a matching
     * releaseReference.
     */
    public void acquireReference() {
        if (this.sqLiteDatabase != null) {
            sqLiteDatabase.acquireReference();
        } else {
            cipherSqLiteDatabase.acquireReference();
        }
    }

    /**
     * The usual order is beginTransaction, the work, setTransactionSuccessful, then endTransaction
     * in a finally block. Without setTransactionSuccessful, the end call rolls back.
     */
    public void beginTransaction() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.beginTransaction();
        } else {
            cipherSqLiteDatabase.beginTransaction();
        }
    }

    /**
     * Works only with the platform engine; with SQLCipher it throws IllegalStateException, so code
     * that may run on SQLCipher has to use beginTransaction.
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public void beginTransactionNonExclusive() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.beginTransactionNonExclusive();
        } else {
            throw new IllegalStateException("not support");
        }
    }

    /**
     * Adapts this package's listener to each engine's own listener interface, forwarding onBegin,
     * onCommit and onRollback one to one. The listener must be non-null: the adapters call it
     * without a check, so a null listener fails when the engine fires a callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.ECLAIR)
    public void beginTransactionWithListener(@NonNull final SQLiteTransactionListener transactionListener) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.beginTransactionWithListener(new android.database.sqlite.SQLiteTransactionListener() {
                @Override
                public void onBegin() {
                    transactionListener.onBegin();
                }

                @Override
                public void onCommit() {
                    transactionListener.onCommit();
                }

                @Override
                public void onRollback() {
                    transactionListener.onRollback();
                }
            });
        } else {
            cipherSqLiteDatabase.beginTransactionWithListener(new net.sqlcipher.database.SQLiteTransactionListener() {
                @Override
                public void onBegin() {
                    transactionListener.onBegin();
                }

                @Override
                public void onCommit() {
                    transactionListener.onCommit();
                }

                @Override
                public void onRollback() {
                    transactionListener.onRollback();
                }
            });
        }
    }

    /**
     * Unlike beginTransactionWithListener, each callback checks the listener for null, so null is
     * accepted and the transaction runs without notifications. Only the platform engine supports
     * it; with SQLCipher it throws IllegalStateException.
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public void beginTransactionWithListenerNonExclusive(
            final SQLiteTransactionListener transactionListener) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.beginTransactionWithListenerNonExclusive(new android.database.sqlite.SQLiteTransactionListener() {
                @Override
                public void onBegin() {
                    if (transactionListener != null) {
                        transactionListener.onBegin();
                    }
                }

                @Override
                public void onCommit() {
                    if (transactionListener != null) {
                        transactionListener.onCommit();
                    }
                }

                @Override
                public void onRollback() {
                    if (transactionListener != null) {
                        transactionListener.onRollback();
                    }
                }
            });
        } else {
            throw new IllegalStateException("not support");
        }
    }

    /**
     * Forwards to the engine's close. The wrapper keeps its field afterwards, so isOpen is how to
     * tell that the database behind a wrapper is closed.
     */
    public void close() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        } else {
            cipherSqLiteDatabase.close();
        }
    }

    /**
     * Compiles with the active engine and wraps the engine's statement in this package's
     * SQLiteStatement, so callers bind and execute through the adapter type.
     */
    public SQLiteStatement compileStatement(String sql) {
        if (sqLiteDatabase != null) {
            return new SQLiteStatement(sqLiteDatabase.compileStatement(sql));
        } else {
            return new SQLiteStatement(cipherSqLiteDatabase.compileStatement(sql));
        }
    }

    /**
     * Returns the number of rows the engine removed. whereArgs replace the ? placeholders of
     * whereClause in order, and a null whereClause deletes every row.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.delete(table, whereClause, whereArgs);
        } else {
            return cipherSqLiteDatabase.delete(table, whereClause, whereArgs);
        }
    }

    /**
     * Write-ahead logging control exists only on the platform path. With SQLCipher,
     * disableWriteAheadLogging, enableWriteAheadLogging and isWriteAheadLoggingEnabled each throw
     * IllegalStateException.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void disableWriteAheadLogging() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.disableWriteAheadLogging();
        } else {
            throw new IllegalStateException("not support");
        }
    }

    public boolean enableWriteAheadLogging() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.enableWriteAheadLogging();
        } else {
            throw new IllegalStateException("not support");
        }
    }

    /**
     * Commits if setTransactionSuccessful was called since the matching begin; otherwise the
     * transaction rolls back.
     */
    public void endTransaction() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.endTransaction();
        } else {
            cipherSqLiteDatabase.endTransaction();
        }
    }

    public void execSQL(String sql) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.execSQL(sql);
        } else {
            cipherSqLiteDatabase.execSQL(sql);
        }
    }

    /**
     * bindArgs fill the ? placeholders of sql in order, so values are bound rather than pasted
     * into the SQL text.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.execSQL(sql, bindArgs);
        } else {
            cipherSqLiteDatabase.execSQL(sql, bindArgs);
        }
    }

    /**
     * Works only with the platform engine; with SQLCipher it throws IllegalStateException. Each
     * pair holds an attached database's alias and its file path.
     */
    public List<Pair<String, String>> getAttachedDbs() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.getAttachedDbs();
        } else {
            throw new IllegalStateException("not support");
        }
    }

    public long getMaximumSize() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.getMaximumSize();
        } else {
            return cipherSqLiteDatabase.getMaximumSize();
        }
    }

    public long getPageSize() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.getPageSize();
        } else {
            return cipherSqLiteDatabase.getPageSize();
        }
    }

    public String getPath() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.getPath();
        } else {
            return cipherSqLiteDatabase.getPath();
        }
    }

    @Deprecated
    public Map<String, String> getSyncedTables() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.getSyncedTables();
        } else {
            return cipherSqLiteDatabase.getSyncedTables();
        }
    }

    public int getVersion() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.getVersion();
        } else {
            return cipherSqLiteDatabase.getVersion();
        }
    }

    public boolean inTransaction() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.inTransaction();
        } else {
            return cipherSqLiteDatabase.inTransaction();
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails; unlike insertOrThrow, the engine's
     * error is not raised. nullColumnHack names a column to set to NULL when values is empty,
     * because SQL cannot insert a completely empty row.
     */
    public long insert(String table, String nullColumnHack,
                       ContentValues values) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.insert(table, nullColumnHack, values);
        } else {
            return cipherSqLiteDatabase.insert(table, nullColumnHack, values);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack,
                              ContentValues values) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.insertOrThrow(table, nullColumnHack, values);
        } else {
            return cipherSqLiteDatabase.insertOrThrow(table, nullColumnHack, values);
        }
    }

    /**
     * conflictAlgorithm takes one of the CONFLICT_* values below. For example, CONFLICT_REPLACE
     * (5) deletes a row that clashes on a unique key before inserting.
     */
    public long insertWithOnConflict(String table, String nullColumnHack,
                                     ContentValues initialValues, int conflictAlgorithm) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        } else {
            return cipherSqLiteDatabase.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        }
    }

    /**
     * Works only with the platform engine; with SQLCipher it throws IllegalStateException.
     */
    public boolean isDatabaseIntegrityOk() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.isDatabaseIntegrityOk();
        } else {
            throw new IllegalStateException("not support");
        }
    }

    public boolean isDbLockedByCurrentThread() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.isDbLockedByCurrentThread();
        } else {
            return cipherSqLiteDatabase.isDbLockedByCurrentThread();
        }
    }

    @Deprecated
    public boolean isDbLockedByOtherThreads() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.isDbLockedByOtherThreads();
        } else {
            return cipherSqLiteDatabase.isDbLockedByOtherThreads();
        }
    }

    public boolean isOpen() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.isOpen();
        } else {
            return cipherSqLiteDatabase.isOpen();
        }
    }

    public boolean isReadOnly() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.isReadOnly();
        } else {
            return cipherSqLiteDatabase.isReadOnly();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean isWriteAheadLoggingEnabled() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.isWriteAheadLoggingEnabled();
        } else {
            throw new IllegalStateException("not support");
        }
    }

    @Deprecated
    public void markTableSyncable(String table, String foreignKey,
                                  String updateTable) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.markTableSyncable(table, foreignKey, updateTable);
        } else {
            cipherSqLiteDatabase.markTableSyncable(table, foreignKey, updateTable);
        }
    }

    @Deprecated
    public void markTableSyncable(String table, String updateTable) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.markTableSyncable(table, updateTable);
        } else {
            cipherSqLiteDatabase.markTableSyncable(table, updateTable);
        }
    }

    /**
     * True when newVersion is greater than the stored version that getVersion reads. For example,
     * stored 3 with newVersion 4 gives true, and stored 4 with newVersion 4 gives false.
     */
    public boolean needUpgrade(int newVersion) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.needUpgrade(newVersion);
        } else {
            return cipherSqLiteDatabase.needUpgrade(newVersion);
        }
    }

    /**
     * Builds a SELECT from the parts. A null part drops that clause, and null columns select every
     * column.
     */
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } else {
            return cipherSqLiteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
    }

    /**
     * limit is the text of a LIMIT clause, for example "10", or "20,10" to skip 20 rows and return
     * 10.
     */
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy, String limit) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } else {
            return cipherSqLiteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    /**
     * distinct set to true adds DISTINCT to the built SELECT.
     */
    public Cursor query(boolean distinct, String table, String[] columns,
                        String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } else {
            return cipherSqLiteDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    /**
     * Works only with the platform engine; with SQLCipher it throws IllegalStateException.
     * Cancelling the signal aborts the running query with OperationCanceledException.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public Cursor query(boolean distinct, String table, String[] columns,
                        String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having,
                    orderBy, limit, cancellationSignal);
        } else {
            throw new IllegalStateException("not support");
        }
    }

    /**
     * Throws IllegalStateException with either engine, so the factory is never invoked.
     */
    public Cursor queryWithFactory(CursorFactory cursorFactory,
                                   boolean distinct, String table, String[] columns, String selection,
                                   String[] selectionArgs, String groupBy, String having,
                                   String orderBy, String limit) {
        throw new IllegalStateException("not support");
    }

    /**
     * Throws IllegalStateException with either engine, whatever the arguments.
     */
    public Cursor queryWithFactory(CursorFactory cursorFactory,
                                   boolean distinct, String table, String[] columns, String selection,
                                   String[] selectionArgs, String groupBy, String having,
                                   String orderBy, String limit, CancellationSignal cancellationSignal) {
        throw new IllegalStateException("not support");
    }

    /**
     * selectionArgs bind as strings to the ? placeholders in sql, in order.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.rawQuery(sql, selectionArgs);
        } else {
            return cipherSqLiteDatabase.rawQuery(sql, selectionArgs);
        }
    }

    /**
     * Works only with the platform engine; with SQLCipher it throws IllegalStateException.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public Cursor rawQuery(String sql, String[] selectionArgs,
                           CancellationSignal cancellationSignal) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.rawQuery(sql, selectionArgs, cancellationSignal);
        } else {
            throw new IllegalStateException("not support");
        }
    }

    /**
     * Throws IllegalStateException with either engine; no query is run.
     */
    public Cursor rawQueryWithFactory(
            CursorFactory cursorFactory, String sql, String[] selectionArgs,
            String editTable) {
        throw new IllegalStateException("not support");
    }

    /**
     * Throws IllegalStateException with either engine; no query is run.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public Cursor rawQueryWithFactory(
            CursorFactory cursorFactory, String sql, String[] selectionArgs,
            String editTable, CancellationSignal cancellationSignal) {
        throw new IllegalStateException("not support");
    }

    /**
     * Drops one reference taken by acquireReference or by opening; when the count reaches zero the
     * engine closes itself.
     */
    public void releaseReference() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.releaseReference();
        } else {
            cipherSqLiteDatabase.releaseReference();
        }
    }

    @Deprecated
    public void releaseReferenceFromContainer() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.releaseReferenceFromContainer();
        } else {
            cipherSqLiteDatabase.releaseReferenceFromContainer();
        }
    }

    /**
     * Insert-or-replace: a row that clashes on a unique key is replaced. Returns the new row id,
     * or -1 on error.
     */
    public long replace(String table, String nullColumnHack,
                        ContentValues initialValues) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.replace(table, nullColumnHack, initialValues);
        } else {
            return cipherSqLiteDatabase.replace(table, nullColumnHack, initialValues);
        }
    }

    /**
     * Same as replace, except the engine's exception is raised instead of returning -1.
     */
    public long replaceOrThrow(String table, String nullColumnHack,
                               ContentValues initialValues) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.replaceOrThrow(table, nullColumnHack, initialValues);
        } else {
            return cipherSqLiteDatabase.replaceOrThrow(table, nullColumnHack, initialValues);
        }
    }

    /**
     * Works only with the platform engine; with SQLCipher it throws IllegalStateException.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setForeignKeyConstraintsEnabled(boolean enable) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setForeignKeyConstraintsEnabled(enable);
        } else {
            throw new IllegalStateException("not support");
        }
    }

    public void setLocale(Locale locale) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setLocale(locale);
        } else {
            cipherSqLiteDatabase.setLocale(locale);
        }
    }

    @Deprecated
    public void setLockingEnabled(boolean lockingEnabled) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setLockingEnabled(lockingEnabled);
        } else {
            cipherSqLiteDatabase.setLockingEnabled(lockingEnabled);
        }
    }

    /**
     * Caps the engine's compiled-statement cache for the connection. The platform engine rejects
     * values above MAX_SQL_CACHE_SIZE (100) with IllegalStateException.
     */
    public void setMaxSqlCacheSize(int cacheSize) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setMaxSqlCacheSize(cacheSize);
        } else {
            cipherSqLiteDatabase.setMaxSqlCacheSize(cacheSize);
        }
    }

    /**
     * Returns the size actually set, which the platform engine rounds up to whole pages. For
     * example, with 4096-byte pages a request for 10000 bytes becomes 3 pages, or 12288 bytes.
     */
    public long setMaximumSize(long numBytes) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.setMaximumSize(numBytes);
        } else {
            return cipherSqLiteDatabase.setMaximumSize(numBytes);
        }
    }

    public void setPageSize(long numBytes) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setPageSize(numBytes);
        } else {
            cipherSqLiteDatabase.setPageSize(numBytes);
        }
    }

    /**
     * Marks the current transaction to commit at endTransaction; no further database work should
     * run between this call and endTransaction.
     */
    public void setTransactionSuccessful() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setTransactionSuccessful();
        } else {
            cipherSqLiteDatabase.setTransactionSuccessful();
        }
    }

    /**
     * Writes the schema version that getVersion and needUpgrade read back; the open helper
     * compares it with its own version to choose between onCreate and onUpgrade.
     */
    public void setVersion(int version) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setVersion(version);
        } else {
            cipherSqLiteDatabase.setVersion(version);
        }
    }

    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.update(table, values, whereClause, whereArgs);
        } else {
            return cipherSqLiteDatabase.update(table, values, whereClause, whereArgs);
        }
    }

    /**
     * Like update, with a CONFLICT_* value choosing the response to a constraint clash; returns
     * the number of rows changed.
     */
    public int updateWithOnConflict(String table, ContentValues values,
                                    String whereClause, String[] whereArgs, int conflictAlgorithm) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } else {
            return cipherSqLiteDatabase.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        }
    }

    @Deprecated
    public boolean yieldIfContended() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.yieldIfContended();
        } else {
            return cipherSqLiteDatabase.yieldIfContended();
        }
    }

    /**
     * Inside a transaction, commits and restarts it if other threads are waiting on the lock,
     * letting them run; returns true when it yielded.
     */
    public boolean yieldIfContendedSafely() {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.yieldIfContendedSafely();
        } else {
            return cipherSqLiteDatabase.yieldIfContendedSafely();
        }
    }

    /**
     * sleepAfterYieldDelay is in milliseconds: the pause after committing, before the new
     * transaction begins.
     */
    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.yieldIfContendedSafely(sleepAfterYieldDelay);
        } else {
            return cipherSqLiteDatabase.yieldIfContendedSafely(sleepAfterYieldDelay);
        }
    }

    /**
     * These codes pass unchanged as conflictAlgorithm to the engine, so they use the same numbers
     * as the platform's constants, from 0 for none up to 5 for replace.
     */
    public static final int CONFLICT_NONE = 0;
    public static final int CONFLICT_ROLLBACK = 1;
    public static final int CONFLICT_ABORT = 2;
    public static final int CONFLICT_FAIL = 3;
    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;

    /** Maximum Length Of A LIKE Or GLOB Pattern
     * The pattern matching algorithm used in the default LIKE and GLOB implementation
     * of SQLite can exhibit O(N^2) performance (where N is the number of characters in
     * the pattern) for certain pathological cases. To avoid denial-of-service attacks
     * the length of the LIKE or GLOB pattern is limited to SQLITE_MAX_LIKE_PATTERN_LENGTH
     * bytes. The default value of this limit is 50000. A modern workstation can evaluate
     * even a pathological LIKE or GLOB pattern of 50000 bytes relatively quickly. The
     * denial of service problem only comes into play when the pattern length gets into
     * millions of bytes. Nevertheless, since most useful LIKE or GLOB patterns are at
     * most a few dozen bytes in length, paranoid application developers may want to
     * reduce this parameter to something in the range of a few hundred if they know that
     * external users are able to generate arbitrary patterns.
     */
    public static final int SQLITE_MAX_LIKE_PATTERN_LENGTH = 50000;

    /**
     * Interface to define the factory passed in to {@link #queryWithFactory(CursorFactory, boolean,
     * String, String[], String, String[], String, String, String, String)} and
     * {@link #rawQueryWithFactory(CursorFactory, String, String[], String)}.
     */
    public interface CursorFactory {
        /**
         * No method in this class calls this factory, because both factory-based query methods
         * throw before using it.
         */
        public Cursor newCursor(SQLiteDatabase db,
                                SQLiteCursorDriver masterQuery, String editTable,
                                SQLiteQuery query);
    }

    /**
     * Package-private unwrap that lets the open helper pass the raw platform engine to the wrapped
     * helper; returns null when SQLCipher backs this instance.
     */
    android.database.sqlite.SQLiteDatabase getSqLiteDatabase() {
        return sqLiteDatabase;
    }

    /**
     * Counterpart for the SQLCipher engine; returns null when the platform engine backs this
     * instance.
     */
    net.sqlcipher.database.SQLiteDatabase getCipherSqLiteDatabase() {
        return cipherSqLiteDatabase;
    }
}
