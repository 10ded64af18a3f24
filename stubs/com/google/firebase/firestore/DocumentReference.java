// Stand-in for com.google.firebase.firestore.DocumentReference: reads and writes one document of the
// in-process store. Values are stored as copies; the returned Tasks are already complete.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every non-static field the class itself declares is stored, private ones too, while Firestore
 * maps public fields and getters, inherited ones included.
 */
public class DocumentReference {
    private final FirebaseFirestore store;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    private Map<String, Map<String, Object>> documents() {
        return store.collections.computeIfAbsent(collection, k -> new HashMap<>());
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> fields = documents().get(id);
        return Tasks.forResult(new DocumentSnapshot(id, fields == null ? null : copy(fields)));
    }

    public Task<Void> set(Object data) {
        Map<String, Object> fields = new HashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                fields.put(String.valueOf(e.getKey()), copyValue(e.getValue()));
            }
        } else {
            try {
                for (Field f : data.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    fields.put(f.getName(), copyValue(f.get(data)));
                }
            } catch (IllegalAccessException e) {
                return Tasks.forException(e);
            }
        }
        documents().put(id, fields);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = documents().get(id);
        if (fields == null) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "NOT_FOUND: No document to update: " + collection + "/" + id));
        }
        fields.put(field, copyValue(value));
        // A dotted name becomes one literal key, not a nested path as in Firestore, and an odd
        // count of extra arguments fails here with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            fields.put(String.valueOf(moreFieldsAndValues[i]), copyValue(moreFieldsAndValues[i + 1]));
        }
        return Tasks.forResult(null);
    }

    static Map<String, Object> copy(Map<String, Object> fields) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) copy.put(e.getKey(), copyValue(e.getValue()));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (List<?>) value) copy.add(copyValue(o));
            return copy;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(e.getKey()), copyValue(e.getValue()));
            }
            return copy;
        }
        return value;
    }
}
