// Stand-in for Realm (io.realm): called when a store's file has an older schema version than its configuration.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
