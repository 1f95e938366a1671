// Part of the Cloud Firestore stand-in: stored value types, deep copies, merges, comparisons and bean mapping.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Values {
    private Values() {
    }

    /** Deep copy into stored types: whole numbers become Long, other numbers Double, map keys Strings. */
    static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        // Other types are refused here, where Firestore also stores timestamps, geo points, blobs,
        // references and custom objects.
        throw new IllegalArgumentException("Unsupported field value: " + value.getClass().getName());
    }

    /** SetOptions.merge(): nested maps are merged field by field, other values replaced. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Order of two stored values of the same kind, or null when they can't be compared. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Double.compare sorts NaN after every number, where Firestore sorts NaN before all other
        // numbers.
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Java compares UTF-16 units, where Firestore orders strings by their UTF-8 bytes.
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        // Values of different kinds give null here, where Firestore orders them by a fixed order
        // of types.
        return Objects.equals(a, b) ? 0 : null;
    }

    /** Maps the fields onto a new bean through its setters or fields, named as they are or by @PropertyName. */
    @SuppressWarnings("unchecked")
    static <T> T toBean(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            Map<String, Member> writers = writers(type);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Member writer = writers.get(entry.getKey());
                if (writer instanceof Method) {
                    Method setter = (Method) writer;
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                } else if (writer instanceof Field) {
                    Field field = (Field) writer;
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map the document to " + type.getName(), e);
        }
    }

    private static Map<String, Member> writers(Class<?> type) {
        Map<String, Member> writers = new LinkedHashMap<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    PropertyName name = field.getAnnotation(PropertyName.class);
                    writers.putIfAbsent(name != null ? name.value() : field.getName(), field);
                }
            }
        }
        for (Method method : type.getMethods()) {
            String name = method.getName();
            PropertyName annotation = method.getAnnotation(PropertyName.class);
            if (Modifier.isStatic(method.getModifiers())) continue;
            if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1) {
                writers.put(annotation != null ? annotation.value()
                        : Character.toLowerCase(name.charAt(3)) + name.substring(4), method);
            } else if (annotation != null && method.getParameterTypes().length == 0 && (name.startsWith("get") || name.startsWith("is"))) {
                try {
                    writers.put(annotation.value(), type.getMethod("set" + name.substring(name.startsWith("is") ? 2 : 3), method.getReturnType()));
                } catch (NoSuchMethodException e) {
                    // a read-only property: its field, if any, is written directly
                }
            }
        }
        return writers;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type.isPrimitive()) throw new IllegalArgumentException("null for a " + type + " property");
            return null;
        }
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        // Out-of-range values wrap here, where Firestore's mapper throws.
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == boolean.class) return (Boolean) value;
        if (value instanceof Map && type != Object.class && !Map.class.isAssignableFrom(type)) {
            return toBean((Map<String, Object>) value, type);
        }
        // Only the raw class is seen, so list elements stay maps, where Firestore maps them to the
        // list's element class.
        return type.cast(value);
    }
}
