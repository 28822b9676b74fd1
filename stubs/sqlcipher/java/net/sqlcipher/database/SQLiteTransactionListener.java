// Stand-in for SQLCipher's SQLiteTransactionListener (not served): the platform listener's three calls.
package net.sqlcipher.database;

public interface SQLiteTransactionListener {
    void onBegin();

    void onCommit();

    void onRollback();
}
