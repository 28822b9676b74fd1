// Stand-in for Realm (io.realm): the order of RealmResults.sort.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
