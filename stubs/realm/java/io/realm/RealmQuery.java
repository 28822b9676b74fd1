// Stand-in for Realm (io.realm): a query over one model's table, only the members the project calls.
package io.realm;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<JsonPrimitive> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * An unknown field name just matches no rows here, whereas Realm rejects it with
     * IllegalArgumentException.
     */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        fields.add(fieldName);
        values.add(new JsonPrimitive(value));
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        List<Map.Entry<String, JsonObject>> rows = new ArrayList<>();
        Map<String, JsonObject> table = realm.store().table(Realm.tableName(clazz));
        synchronized (realm.store()) {
            for (Map.Entry<String, JsonObject> row : table.entrySet()) {
                if (matches(row.getValue())) rows.add(row);
            }
        }
        return new RealmResults<>(realm, clazz, rows);
    }

    private boolean matches(JsonObject row) {
        for (int i = 0; i < fields.size(); i++) {
            if (!values.get(i).equals(row.get(fields.get(i)))) return false;
        }
        return true;
    }
}
