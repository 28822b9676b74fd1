/*
 * Keeps an in-memory SQLite copy of three contacts tables, so that tests can register it under the
 * contacts authority. Each operation takes the table name from the URI's first path segment and
 * passes the selection and its arguments through unchanged.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The device's contacts for the tests: the tables contacts, raw_contacts and data, in memory. */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create with a null factory gives an in-memory database, which lasts as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT)");
        // The version and primary flags default to 0, so rows inserted with only raw_contact_id,
        // mimetype and data1 still carry them.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 TEXT, data_version TEXT DEFAULT 0, is_primary TEXT DEFAULT 0, is_super_primary TEXT DEFAULT 0)");
        return true;
    }

    private static String table(Uri uri) {
        // A URI whose path is /data names the data table. An id appended after it is ignored.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Passing _id as the null column hack lets an empty ContentValues insert a row. The new
        // row id, or -1 if the insert fails, is appended to the URI.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), "_id", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
