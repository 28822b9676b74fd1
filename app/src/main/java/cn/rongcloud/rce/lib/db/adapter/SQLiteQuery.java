package cn.rongcloud.rce.lib.db.adapter;

/**
 * Wraps either a platform query or an SQLCipher query so callers can use one type for both
 * database backends. Each constructor sets exactly one of the two fields and leaves the other
 * null.
 */
public final class SQLiteQuery {

    android.database.sqlite.SQLiteQuery       sqLiteQuery;

    net.sqlcipher.database.SQLiteQuery cipherSqLiteQuery;

    /**
     * Creates a wrapper backed by the platform query; cipherSqLiteQuery stays null.
     */
    public SQLiteQuery(android.database.sqlite.SQLiteQuery sqLiteQuery) {
        this.sqLiteQuery = sqLiteQuery;
    }

    /**
     * Creates a wrapper backed by the SQLCipher query; sqLiteQuery stays null.
     */
    public SQLiteQuery(net.sqlcipher.database.SQLiteQuery cipherSqLiteQuery) {
        this.cipherSqLiteQuery = cipherSqLiteQuery;
    }

    /*
     * Increases this query's reference count.
     *
     * You must call #releaseReference() later when you are finished executing
     * this query.
     */
    public void acquireReference() {
        if(sqLiteQuery != null){
            sqLiteQuery.acquireReference();
        }else{
            cipherSqLiteQuery.acquireReference();
        }
    }


    /*
     * Convenience method to bind all arguments as Strings
     *
     * @param bindArgs a String[] of arguments to bind
     */
    public void bindAllArgsAsStrings(String[] bindArgs) {
        if(sqLiteQuery != null){
            sqLiteQuery.bindAllArgsAsStrings(bindArgs);
        }else if(bindArgs != null){
            for (int i = bindArgs.length; i != 0; i--) {
                cipherSqLiteQuery.bindString(i, bindArgs[i - 1]);
            }
        }
    }

    /*
     * Bind a BLOB to this statement. The value remains bound until
     * clearBindings() is called.
     *
     * @param index The 1-based index to the parameter to bind
     * @param value The value to bind
     */
    public void bindBlob(int index, byte[] value) {
        if(sqLiteQuery != null){
            sqLiteQuery.bindBlob(index, value);
        }else{
            cipherSqLiteQuery.bindBlob(index, value);
        }
    }

    /*
     * Binds a double value to this program.
     *
     * @param index The 1-based index of the parameter to bind
     */
    public void bindDouble(int index, double value) {
        if(sqLiteQuery != null){
            sqLiteQuery.bindDouble(index, value);
        }else{
            cipherSqLiteQuery.bindDouble(index, value);
        }

    }

    /*
     * Binds a long value to this program.
     *
     * @param index The 1-based index of the parameter to bind
     */
    public void bindLong(int index, long value) {

        // The platform query is checked first, and the cipher query is used only when no platform
        // query was given.
        if(sqLiteQuery != null){
            sqLiteQuery.bindLong(index, value);
        }else{
            cipherSqLiteQuery.bindLong(index, value);
        }
    }

    /*
     * Bind a NULL value to this statement. The value remains bound until
     * clearBindings() is called.
     *
     * @param index The 1-based index to the parameter to be bound
     */
    public void bindNull(int index) {
        if(sqLiteQuery != null){
            sqLiteQuery.bindNull(index);
        }else{
            cipherSqLiteQuery.bindNull(index);
        }
    }

    /*
     * Bind a String value to this statement. The value remains bound until
     * clearBindings() is called.
     *
     * @param index The 1-based index to the parameter to bind
     * @param value The value to bind
     */
    public void bindString(int index, String value) {
        if(sqLiteQuery != null){
            sqLiteQuery.bindString(index, value);
        }else{
            cipherSqLiteQuery.bindString(index, value);
        }
    }

    /*
     * Clears all existing bindings. Unset bindings are treated as NULL.
     */
    public void clearBindings() {
        if(sqLiteQuery != null){
            sqLiteQuery.clearBindings();
        }else{
            cipherSqLiteQuery.clearBindings();
        }

    }

    /*
     * Closes the underlying query.
     */
    public void close() {
        if(sqLiteQuery != null){
            sqLiteQuery.close();
        }else{
            cipherSqLiteQuery.close();
        }
    }

    /*
     * Returns a unique identifier for this program.
     *
     * @return A unique identifier for this program.
     */
    @Deprecated
    public int getUniqueId() {
        return sqLiteQuery.getUniqueId();
    }


    /*
     * Releases a reference to this query object.
     */
    public void releaseReference() {
        if(sqLiteQuery != null){
            sqLiteQuery.releaseReference();
        }else{
            cipherSqLiteQuery.releaseReference();
        }
    }

    /*
     * Release the reference to the SQLiteQuery in the Cursor containing this SQLiteProgram.
     */
    @Deprecated
    public void releaseReferenceFromContainer() {
        sqLiteQuery.releaseReferenceFromContainer();
    }

}
