// Stand-in for com.google.firebase.firestore.DocumentSnapshot: a copy of one document as read, or of
// a missing one (getData() null).
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data == null ? null : DocumentReference.copy(data);
    }

    public Object get(String field) {
        // A dotted name is looked up as one literal key, not as a nested path as in Firestore.
        return data == null ? null : DocumentReference.copyValue(data.get(field));
    }

    /** Fills a new T (no-argument constructor) field by field from the document; null if it is missing. */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field f : valueType.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !data.containsKey(f.getName())) continue;
                Object value = convert(data.get(f.getName()), f.getGenericType());
                if (value == null && f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                f.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (raw == Integer.class || raw == int.class) return n.intValue();
            if (raw == Long.class || raw == long.class) return n.longValue();
            if (raw == Double.class || raw == double.class) return n.doubleValue();
            if (raw == Float.class || raw == float.class) return n.floatValue();
        }
        if (value instanceof List && List.class.isAssignableFrom(raw)) {
            Type element = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(convert(o, element));
            return list;
        }
        // A nested map stays a Map, so a field of a custom class type fails in Field.set with
        // IllegalArgumentException, where Firestore builds the nested object.
        return DocumentReference.copyValue(value);
    }
}
