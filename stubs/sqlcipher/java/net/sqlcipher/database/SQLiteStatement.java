// Stand-in for SQLCipher's SQLiteStatement (the served AAR needs its Android-only native library, which does not load on the JVM): hands on to android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Forwards each call to a wrapped platform statement, so SQL runs on unencrypted platform SQLite,
 * unlike SQLCipher.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void acquireReference() { statement.acquireReference(); }

    public void releaseReference() { statement.releaseReference(); }

    @SuppressWarnings("deprecation")
    public void releaseReferenceFromContainer() { statement.releaseReferenceFromContainer(); }

    public void bindBlob(int index, byte[] value) { statement.bindBlob(index, value); }

    public void bindDouble(int index, double value) { statement.bindDouble(index, value); }

    public void bindLong(int index, long value) { statement.bindLong(index, value); }

    public void bindNull(int index) { statement.bindNull(index); }

    public void bindString(int index, String value) { statement.bindString(index, value); }

    public void clearBindings() { statement.clearBindings(); }

    public void close() { statement.close(); }

    public void execute() { statement.execute(); }

    public long executeInsert() { return statement.executeInsert(); }

    public int executeUpdateDelete() { return statement.executeUpdateDelete(); }

    @SuppressWarnings("deprecation")
    public long getUniqueId() { return statement.getUniqueId(); }

    public long simpleQueryForLong() { return statement.simpleQueryForLong(); }

    public String simpleQueryForString() { return statement.simpleQueryForString(); }
}
