/*
 * Chooses one engine per instance by asking the subclass's useAndroidSqLite() in the constructor,
 * then wraps either the platform open helper or SQLCipher's. The anonymous helpers route each
 * engine's onCreate and onUpgrade callbacks to this class's abstract methods, wrapping the raw
 * database in the adapter SQLiteDatabase each time. getReadableDatabase and getWritableDatabase
 * wrap whatever the chosen helper opens, passing getCipherPassword() on the SQLCipher path.
 * migrationToCipher rewrites an existing unencrypted file as an encrypted copy and swaps the copy
 * into its place.
 */
package cn.rongcloud.rce.lib.db.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;

/*
 * A helper to create, open and upgrade databases.
 */
public abstract class SQLiteOpenHelper {
    /**
     * Only one of the two helpers is set, chosen once in the constructor; every method tests the
     * platform one first.
     */
    private android.database.sqlite.SQLiteOpenHelper sqLiteOpenHelper;

    /**
     * Kept for getDatabaseName on the SQLCipher path, where the cipher helper is not asked.
     */
    private String name;

    private net.sqlcipher.database.SQLiteOpenHelper cipherSqLiteOpenHelper;

    /**
     * useAndroidSqLite() runs during this constructor, before the subclass's own fields are
     * initialized, so its answer must not depend on them.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version) {
        if (useAndroidSqLite()) {
            sqLiteOpenHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                    SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
                }

                @Override
                public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                    SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
                }
            };
        } else {
            // The native libraries must be loaded before the SQLCipher helper or any SQLCipher
            // database is used.
            initializeSQLCipher(context);
            cipherSqLiteOpenHelper = new net.sqlcipher.database.SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
                    SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
                }

                @Override
                public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
                    SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
                }
            };
        }

        this.name = name;
    }

    private static void initializeSQLCipher(Context context) {
        net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
    }

    // An existing database that opens with an empty key is still unencrypted.
    private static boolean needMigration(Context context, String databaseName) {
        // A missing file needs no migration. If the open succeeds the method returns true; any
        // exception is logged and the result is false.
        File file = context.getDatabasePath(databaseName);
        if (file.exists()) {
            try {
                net.sqlcipher.database.SQLiteDatabase sqLiteDatabase = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(file, "", null);
                sqLiteDatabase.close();
                return true;
            } catch (Exception e) {
                Log.e("SQLiteOpenHelper", e.getMessage());
            }
        }
        return false;
    }

    public void close() {
        if (sqLiteOpenHelper != null) {
            sqLiteOpenHelper.close();
        } else {
            cipherSqLiteOpenHelper.close();
        }
    }

    /**
     * Key used by both getters on the SQLCipher path. Subclasses override it, and it must equal
     * the password given to migrationToCipher for a migrated file to open.
     */
    protected String getCipherPassword() {
        return "";
    }

    public String getDatabaseName() {
        return sqLiteOpenHelper != null ? sqLiteOpenHelper.getDatabaseName()
                : name;
    }

    public SQLiteDatabase getReadableDatabase() {
        return sqLiteOpenHelper != null ? new SQLiteDatabase(sqLiteOpenHelper.getReadableDatabase())
                : new SQLiteDatabase(cipherSqLiteOpenHelper.getReadableDatabase(getCipherPassword()));
    }

    public SQLiteDatabase getWritableDatabase() {
        return sqLiteOpenHelper != null ? new SQLiteDatabase(sqLiteOpenHelper.getWritableDatabase())
                : new SQLiteDatabase(cipherSqLiteOpenHelper.getWritableDatabase(getCipherPassword()));
    }

    public void migrationToCipher(Context context, String databaseName, String password) {
        // Runs only on the SQLCipher path, the same case in which the constructor loaded the
        // native libraries.
        if (!useAndroidSqLite() && needMigration(context, databaseName)) {
            File encryptedFile = context.getDatabasePath(".encryptedDb");
            File originFile = context.getDatabasePath(databaseName);

            // If the temporary file already exists, the whole migration is skipped, for example
            // when an earlier run stopped before the rename.
            if (!encryptedFile.exists() && originFile.exists()) {
                net.sqlcipher.database.SQLiteDatabase originDb = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(originFile, "", null);
                // The key is embedded in a SQL string literal, so quotes must be doubled
                String escapedPassword = password != null ? password.replace("'", "''") : null;
                originDb.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", encryptedFile.getAbsolutePath(), escapedPassword));
                // Copies schema and data from the open file into the attached encrypted one.
                originDb.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                originDb.rawExecSQL("DETACH DATABASE encrypted;");
                // The schema version is read from the source and written into the copy, so the
                // helper compares against the same version as before the conversion.
                int version = originDb.getVersion();
                originDb.close();
                net.sqlcipher.database.SQLiteDatabase encryptedDb = net.sqlcipher.database.SQLiteDatabase.openDatabase(encryptedFile.getAbsolutePath(), password, null, net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
                encryptedDb.setVersion(version);
                encryptedDb.close();
                // The encrypted copy then takes the original's path, so later opens by name find
                // it.
                originFile.delete();
                encryptedFile.renameTo(originFile);
            }
        }
    }

    /**
     * The anonymous helpers override only onCreate and onUpgrade, so the engine never calls
     * onConfigure, onDowngrade or onOpen here. Calling one runs the wrapped helper's own
     * implementation on the unwrapped database. onConfigure and onDowngrade throw
     * IllegalStateException on the SQLCipher path.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onConfigure(SQLiteDatabase db) {
        if (sqLiteOpenHelper != null) {
            sqLiteOpenHelper.onConfigure(db.getSqLiteDatabase());
        } else {
            throw new IllegalStateException("not support");
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (sqLiteOpenHelper != null) {
            sqLiteOpenHelper.onDowngrade(db.getSqLiteDatabase(), oldVersion, newVersion);
        } else {
            throw new IllegalStateException("not support");
        }
    }

    public void onOpen(SQLiteDatabase db) {
        if (sqLiteOpenHelper != null) {
            sqLiteOpenHelper.onOpen(db.getSqLiteDatabase());
        } else {
            cipherSqLiteOpenHelper.onOpen(db.getCipherSqLiteDatabase());
        }
    }

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        if (sqLiteOpenHelper != null) {
            sqLiteOpenHelper.setWriteAheadLoggingEnabled(enabled);
        } else {
            throw new IllegalStateException("not support");
        }
    }

    protected abstract boolean useAndroidSqLite();
}
