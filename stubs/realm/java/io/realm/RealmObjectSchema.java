// Stand-in for Realm (io.realm): one table of a migration; the stand-in's rows are JSON objects, so fields need no declaring.
package io.realm;

public class RealmObjectSchema {
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }
}
