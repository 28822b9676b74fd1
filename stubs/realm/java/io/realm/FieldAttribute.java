// Stand-in for Realm (io.realm): attributes of a field that a migration adds.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
