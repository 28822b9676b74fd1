/*
 * Gives callers one statement type that runs against either a plain Android SQLite statement or an
 * SQLCipher statement. Each constructor fills exactly one of the two fields and leaves the other
 * null. Every method then tests the Android field first and forwards to whichever is set, so
 * return values and exceptions come straight from the wrapped object. Two methods,
 * bindAllArgsAsStrings and simpleQueryForBlobFileDescriptor, work only on the Android side.
 */
package cn.rongcloud.rce.lib.db.adapter;

import android.os.ParcelFileDescriptor;

public class SQLiteStatement {


    /**
     * Set only by the Android constructor; its being non-null is what selects the Android branch
     * in every method.
     */
    private android.database.sqlite.SQLiteStatement sqLiteStatement;

    /**
     * Set only by the SQLCipher constructor, and used whenever the Android field is null.
     */
    private net.sqlcipher.database.SQLiteStatement cipherSqLiteStatement;

    public SQLiteStatement(android.database.sqlite.SQLiteStatement sqLiteStatement) {
        this.sqLiteStatement = sqLiteStatement;
    }

    public SQLiteStatement(net.sqlcipher.database.SQLiteStatement cipherSqLiteStatement) {
        this.cipherSqLiteStatement = cipherSqLiteStatement;
    }

    /*
     * Increases this statement's reference count.
     *
     * You must call #releaseReference() later when you are finished executing
     * this statement.
     */
    public void acquireReference() {


        if (sqLiteStatement != null) {

            sqLiteStatement.acquireReference();

        } else {

            cipherSqLiteStatement.acquireReference();
        }
    }

    /**
     * Binds each array element as a string parameter. A SQLCipher-backed instance throws
     * IllegalStateException before anything is bound, so on that side callers must bind each index
     * with bindString instead.
     */
    public void bindAllArgsAsStrings(String[] bindArgs) {

        if (sqLiteStatement == null) {

            throw new IllegalStateException("not support");
        }

        sqLiteStatement.bindAllArgsAsStrings(bindArgs);
    }

    /**
     * Indices are 1-based, as in the wrapped statements, and the value stays bound until
     * clearBindings.
     */
    public void bindBlob(int index, byte[] value) {

        if (sqLiteStatement != null) {

            sqLiteStatement.bindBlob(index, value);

        } else {
             cipherSqLiteStatement.bindBlob(index, value);
        }
    }

    public void bindDouble(int index, double value) {

        if (sqLiteStatement != null) {

            sqLiteStatement.bindDouble(index, value);

        } else {

            cipherSqLiteStatement.bindDouble(index, value);
        }
    }

    public void bindLong(int index, long value) {

        if (sqLiteStatement != null) {

            sqLiteStatement.bindLong(index, value);

        } else {

            cipherSqLiteStatement.bindLong(index, value);
        }

    }

    public void bindNull(int index) {

        if (sqLiteStatement != null) {

            sqLiteStatement.bindNull(index);

        } else {

            cipherSqLiteStatement.bindNull(index);
        }

    }

    public void bindString(int index, String value) {

        if (sqLiteStatement != null) {

            sqLiteStatement.bindString(index, value);

        } else {

            cipherSqLiteStatement.bindString(index, value);
        }
    }

    public void clearBindings() {

        if (sqLiteStatement != null) {

            sqLiteStatement.clearBindings();

        } else {

            cipherSqLiteStatement.clearBindings();
        }
    }

    public void close() {

        if (sqLiteStatement != null) {

            sqLiteStatement.close();

        } else {

            cipherSqLiteStatement.close();
        }

    }

    public void execute() {

        if (sqLiteStatement != null) {

            sqLiteStatement.execute();

        } else {

            cipherSqLiteStatement.execute();
        }
    }

    /**
     * Returns the row id the wrapped statement reports for the insert, unchanged.
     */
    public long executeInsert() {

        if (sqLiteStatement != null) {

            return sqLiteStatement.executeInsert();

        } else {

            return cipherSqLiteStatement.executeInsert();
        }
    }

    /**
     * Returns the wrapped statement's count of changed rows, unchanged.
     */
    public int executeUpdateDelete() {

        if (sqLiteStatement != null) {

            return sqLiteStatement.executeUpdateDelete();

        } else {

            return cipherSqLiteStatement.executeUpdateDelete();
        }
    }

    /**
     * Forwards the deprecated id call to whichever backend is set.
     */
    @Deprecated
    public long getUniqueId() {

        if (sqLiteStatement != null) {

            return sqLiteStatement.getUniqueId();

        } else {

            return cipherSqLiteStatement.getUniqueId();
        }
    }

    public void releaseReference() {

        if (sqLiteStatement != null) {

            sqLiteStatement.releaseReference();

        } else {
            cipherSqLiteStatement.releaseReference();
        }
    }

    @Deprecated
    public void releaseReferenceFromContainer() {

        if (sqLiteStatement != null) {

            sqLiteStatement.releaseReferenceFromContainer();

        } else {

            cipherSqLiteStatement.releaseReferenceFromContainer();
        }
    }

    /**
     * Returns the single BLOB result as a file descriptor. As with bindAllArgsAsStrings, this
     * throws IllegalStateException when the statement wraps SQLCipher.
     */
    public ParcelFileDescriptor simpleQueryForBlobFileDescriptor() {

        if (sqLiteStatement == null) {

            throw new IllegalStateException("not support");
        }

        return sqLiteStatement.simpleQueryForBlobFileDescriptor();
    }

    /**
     * For single-value queries, this reads the first column of the first row, as a long here or as
     * a string below.
     */
    public long simpleQueryForLong() {

        if (sqLiteStatement != null) {

            return sqLiteStatement.simpleQueryForLong();

        } else {

            return cipherSqLiteStatement.simpleQueryForLong();
        }
    }

    public String simpleQueryForString() {

        if (sqLiteStatement != null) {

            return sqLiteStatement.simpleQueryForString();

        } else {

            return cipherSqLiteStatement.simpleQueryForString();
        }
    }

}
