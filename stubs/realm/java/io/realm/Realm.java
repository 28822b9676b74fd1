// Stand-in for Realm (io.realm), whose native engine can't run on the JVM: each configuration name is one store of rows,
// kept as JSON objects by table and primary key and written to a file in the app's files folder at each commit.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    static final Gson GSON = new Gson();
    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context context;

    private final Store store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (context == null) throw new IllegalStateException("Call Realm.init(Context) before getInstance");
        File file = new File(context.getFilesDir(), configuration.name);
        synchronized (STORES) {
            Store store = STORES.get(file.getAbsolutePath());
            if (store == null) {
                store = new Store(file, configuration);
                STORES.put(file.getAbsolutePath(), store);
            }
            return new Realm(store);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    /**
     * Beginning again just sets the flag and takes no write lock, whereas Realm throws when the
     * instance is already in a transaction and lets one writer in at a time.
     */
    public void beginTransaction() {
        checkOpen();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.save();
    }

    /** Inserts the object's row, or replaces the row with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        JsonObject row = GSON.toJsonTree(object).getAsJsonObject();
        String key = row.get(primaryKey(object.getClass())).toString();
        synchronized (store) {
            // Rows change in the shared store at once, so other instances see them before commit
            // and nothing rolls them back, unlike Realm, which discards uncommitted writes on
            // cancel.
            store.table(tableName(object.getClass())).put(key, row);
        }
        // Returns a detached copy, whereas Realm returns the managed object.
        return copyFromRealm(object);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyFromRealm(object));
        return copies;
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
    }

    Store store() {
        return store;
    }

    static String tableName(Class<?> clazz) {
        RealmClass realmClass = clazz.getAnnotation(RealmClass.class);
        return realmClass != null && !realmClass.name().isEmpty() ? realmClass.name() : clazz.getSimpleName();
    }

    private static String primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field.getName();
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    /** The rows of one file (table name -> primary key -> row) and its schema version. */
    static final class Store {
        private final File file;
        private final long version;
        private Map<String, Map<String, JsonObject>> tables = new LinkedHashMap<>();

        Store(File file, RealmConfiguration configuration) {
            this.file = file;
            this.version = configuration.schemaVersion;
            if (!file.exists()) return;
            JsonObject saved;
            try {
                saved = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("Can't read " + file, e);
            }
            tables = GSON.fromJson(saved.get("tables"), new TypeToken<LinkedHashMap<String, LinkedHashMap<String, JsonObject>>>() {}.getType());
            long savedVersion = saved.get("version").getAsLong();
            // A file with a newer version than the configuration opens here without error, whereas
            // Realm throws.
            if (savedVersion < version && configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(this), savedVersion, version);
            }
        }

        synchronized Map<String, JsonObject> table(String name) {
            Map<String, JsonObject> rows = tables.get(name);
            if (rows == null) {
                rows = new LinkedHashMap<>();
                tables.put(name, rows);
            }
            return rows;
        }

        synchronized void save() {
            JsonObject saved = new JsonObject();
            saved.addProperty("version", version);
            saved.add("tables", GSON.toJsonTree(tables));
            try {
                Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Can't write " + file, e);
            }
        }
    }
}
