// Stand-in for SQLCipher's SQLiteTransactionListener (the served AAR needs its Android-only native library, which does not load on the JVM): the platform listener's three calls.
package net.sqlcipher.database;

public interface SQLiteTransactionListener {
    void onBegin();

    void onCommit();

    void onRollback();
}
