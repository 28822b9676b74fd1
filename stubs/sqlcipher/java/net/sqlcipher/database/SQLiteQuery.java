// Stand-in for SQLCipher's SQLiteQuery (not served): hands on to android.database.sqlite.SQLiteQuery.
package net.sqlcipher.database;

public class SQLiteQuery {
    private final android.database.sqlite.SQLiteQuery query;

    public SQLiteQuery(android.database.sqlite.SQLiteQuery query) {
        this.query = query;
    }

    public void bindLong(int index, long value) { query.bindLong(index, value); }
}
