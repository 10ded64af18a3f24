// Stand-in for io.realm.Realm (Realm Java). Objects live in memory, one store per app files folder;
// a found object is the stored instance itself, and each commit saves the store as JSON to
// <filesDir>/default.realm.json, which Realm.init reads back in a new process.
package io.realm;

import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.realm.annotations.PrimaryKey;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Realm {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** Stores by file path: class -> (primary key -> stored object). */
    private static final Map<String, Map<Class<?>, Map<Object, RealmObject>>> STORES = new HashMap<>();
    /** The open instance of each file; getDefaultInstance/close count its users. */
    private static final Map<String, Realm> OPEN = new HashMap<>();
    private static File defaultFile;

    private final File file;
    private final Map<Class<?>, Map<Object, RealmObject>> store;
    private int users;
    private boolean inTransaction;

    private Realm(File file, Map<Class<?>, Map<Object, RealmObject>> store) {
        this.file = file;
        this.store = store;
    }

    public static void init(Context context) {
        defaultFile = new File(context.getFilesDir(), "default.realm.json");
        storeOf(defaultFile);
    }

    /**
     * One instance per file is shared by every caller on every thread, whereas Realm Java gives
     * each thread its own instance and rejects use from another thread.
     */
    public static Realm getDefaultInstance() {
        if (defaultFile == null) throw new IllegalStateException("Call Realm.init(Context) first");
        String path = defaultFile.getAbsolutePath();
        Realm realm = OPEN.get(path);
        if (realm == null) {
            realm = new Realm(defaultFile, storeOf(defaultFile));
            OPEN.put(path, realm);
        }
        realm.users++;
        return realm;
    }

    public void close() {
        if (users == 0) return;
        if (--users == 0) {
            inTransaction = false;
            OPEN.remove(file.getAbsolutePath());
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        // Changes made during the transaction already reached the shared objects, so commit only
        // writes the file, and nothing rolls them back as cancelTransaction does in Realm Java.
        inTransaction = false;
        save();
    }

    /** Stores a copy of an object whose primary key is not stored yet; returns the stored copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        Map<Object, RealmObject> objects = objectsOf(object.getClass());
        // Every stored class needs a @PrimaryKey field here, even for copyToRealm, which Realm
        // Java allows on classes without one.
        Object key = primaryKey(object);
        if (objects.containsKey(key)) throw new IllegalArgumentException("Primary key value already exists: " + key);
        // The returned copy is a plain object, so changing it changes the stored state without a
        // transaction and reaches the file at the next commit, unlike a managed object, which
        // throws when written outside a transaction.
        E copy = copyOf(object);
        objects.put(key, copy);
        return copy;
    }

    /** Stores the object's values under its primary key; returns the stored (live) object. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Map<Object, RealmObject> objects = objectsOf(object.getClass());
        Object key = primaryKey(object);
        RealmObject stored = objects.get(key);
        if (stored == object) return object;
        E copy = copyOf(object);
        if (stored == null) {
            objects.put(key, copy);
            return copy;
        }
        // The stored instance stays the same (others may hold it and its lists); it takes the new values.
        try {
            for (Field f : fields(object.getClass())) {
                Object value = f.get(copy);
                Object current = f.get(stored);
                if (current instanceof RealmList && value instanceof RealmList) {
                    ((RealmList<Object>) current).clear();
                    ((RealmList<Object>) current).addAll((RealmList<Object>) value);
                } else {
                    f.set(stored, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return (E) stored;
    }

    /** A detached deep copy: changing it does not change the stored object. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        // Any object is copied, stored or not, while Realm Java accepts only managed objects here.
        checkOpen();
        return copyOf(object);
    }

    Map<Object, RealmObject> objectsOf(Class<?> clazz) {
        checkOpen();
        return store.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private void checkOpen() {
        if (users == 0) throw new IllegalStateException("This Realm instance has already been closed");
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction; call beginTransaction() first");
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copyOf(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    /** The instance fields of a model class and its superclasses below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name '" + name + "' in " + clazz.getName());
    }

    private static Object primaryKey(RealmObject object) {
        try {
            for (Field f : fields(object.getClass())) {
                if (f.isAnnotationPresent(PrimaryKey.class)) return f.get(object);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field");
    }

    private static Map<Class<?>, Map<Object, RealmObject>> storeOf(File file) {
        return STORES.computeIfAbsent(file.getAbsolutePath(), path -> load(file));
    }

    private static Map<Class<?>, Map<Object, RealmObject>> load(File file) {
        Map<Class<?>, Map<Object, RealmObject>> store = new LinkedHashMap<>();
        if (!file.exists()) return store;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey(), true, Realm.class.getClassLoader());
                Map<Object, RealmObject> objects = new LinkedHashMap<>();
                for (JsonElement item : entry.getValue().getAsJsonArray()) {
                    RealmObject object = (RealmObject) GSON.fromJson(item, clazz);
                    objects.put(primaryKey(object), object);
                }
                store.put(clazz, objects);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return store;
    }

    private void save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, Map<Object, RealmObject>> entry : store.entrySet()) {
            JsonArray objects = new JsonArray();
            for (RealmObject object : entry.getValue().values()) objects.add(GSON.toJsonTree(object));
            root.add(entry.getKey().getName(), objects);
        }
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(root, out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
