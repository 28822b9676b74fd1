// Stand-in for SQLCipher's SQLiteQuery (the served AAR needs its Android-only native library, which does not load on the JVM): hands on to android.database.sqlite.SQLiteQuery.
package net.sqlcipher.database;

public class SQLiteQuery {
    private final android.database.sqlite.SQLiteQuery query;

    public SQLiteQuery(android.database.sqlite.SQLiteQuery query) {
        this.query = query;
    }

    public void acquireReference() { query.acquireReference(); }

    public void releaseReference() { query.releaseReference(); }

    public void bindLong(int index, long value) { query.bindLong(index, value); }

    public void bindDouble(int index, double value) { query.bindDouble(index, value); }

    public void bindString(int index, String value) { query.bindString(index, value); }

    public void bindBlob(int index, byte[] value) { query.bindBlob(index, value); }

    public void bindNull(int index) { query.bindNull(index); }

    public void clearBindings() { query.clearBindings(); }

    public void close() { query.close(); }
}
