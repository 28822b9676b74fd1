// Stand-in for Realm (io.realm): a migration's view of the store's tables, only the members the project calls.
package io.realm;

public class RealmSchema {
    private final Realm.Store store;

    RealmSchema(Realm.Store store) {
        this.store = store;
    }

    /** Adds an empty table; its rows are JSON objects, so it keeps no column list. */
    public RealmObjectSchema create(String className) {
        store.table(className);
        return new RealmObjectSchema();
    }
}
