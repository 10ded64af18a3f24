// Stand-in for io.realm.RealmQuery (Realm Java): equality conditions over the stored objects of one class.
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<Field, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Only Integer values can be compared here, and a dotted link path fails as an invalid field,
     * unlike Realm Java.
     */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        conditions.put(Realm.field(clazz, fieldName), value);
        return this;
    }

    /** The stored (live) object that meets every condition, or null. */
    public E findFirst() {
        for (RealmObject object : realm.objectsOf(clazz).values()) {
            if (matches(object)) return clazz.cast(object);
        }
        return null;
    }

    private boolean matches(RealmObject object) {
        try {
            for (Map.Entry<Field, Object> condition : conditions.entrySet()) {
                if (!Objects.equals(condition.getKey().get(object), condition.getValue())) return false;
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
