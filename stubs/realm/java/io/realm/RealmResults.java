// Stand-in for Realm (io.realm): the rows a query found, read as model objects, only the members the project calls.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Holds a fixed snapshot of the matched rows and builds a new detached object on each get, unlike
 * Realm's live results of managed objects, which follow later changes.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Map.Entry<String, JsonObject>> rows;

    RealmResults(Realm realm, Class<E> clazz, List<Map.Entry<String, JsonObject>> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        realm.checkOpen();
        return Realm.GSON.fromJson(rows.get(index).getValue(), clazz);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Map.Entry<String, JsonObject>> order = Comparator.comparing(row -> row.getValue().get(fieldName),
                Comparator.nullsFirst(RealmResults::compare));
        List<Map.Entry<String, JsonObject>> sorted = new ArrayList<>(rows);
        sorted.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
        return new RealmResults<>(realm, clazz, sorted);
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        Map<String, JsonObject> table = realm.store().table(Realm.tableName(clazz));
        synchronized (realm.store()) {
            for (Map.Entry<String, JsonObject> row : rows) table.remove(row.getKey());
        }
        boolean deleted = !rows.isEmpty();
        rows.clear();
        return deleted;
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a.getAsJsonPrimitive().isNumber()) return Double.compare(a.getAsDouble(), b.getAsDouble());
        return a.getAsString().compareTo(b.getAsString());
    }
}
