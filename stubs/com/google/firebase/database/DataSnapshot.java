package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's DataSnapshot: the value at a path as it was when the
 * event was raised. getValue(Class) builds a bean back through its no-arg constructor, setting each
 * stored property with its setter setX, or else the field of that name; lists of beans are rebuilt
 * from the setter's or field's generic type.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The children in key order; the items of a stored list in index order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        Collection<?> items = value instanceof Map ? ((Map<?, ?>) value).values()
                : value instanceof List ? (List<?>) value : new ArrayList<>();
        for (Object item : items) {
            if (item != null) children.add(new DataSnapshot(item));
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            if (raw == List.class || raw == ArrayList.class || raw == Collection.class) {
                Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                for (DataSnapshot item : new DataSnapshot(value).getChildren()) list.add(convert(item.value, itemType));
                return list;
            }
            type = raw;
        }
        Class<?> c = (Class<?>) type;
        if (c == int.class || c == Integer.class) return ((Number) value).intValue();
        if (c == long.class || c == Long.class) return ((Number) value).longValue();
        if (c == double.class || c == Double.class) return ((Number) value).doubleValue();
        if (c == float.class || c == Float.class) return ((Number) value).floatValue();
        // A scalar is returned as stored, without any conversion, unlike Firebase, which throws a
        // DatabaseException when it cannot convert a value to the requested type; here a mismatch
        // surfaces only as a ClassCastException in the caller.
        if (!(value instanceof Map) || Map.class.isAssignableFrom(c) || c == Object.class) return value;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) set(bean, (String) e.getKey(), e.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a class without a no-arg constructor, are wrapped in a
            // plain RuntimeException in this stub, where Firebase throws a DatabaseException.
            throw new RuntimeException(e);
        }
    }

    private static void set(Object bean, String property, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                    method.setAccessible(true);
                    method.invoke(bean, convert(value, method.getGenericParameterTypes()[0]));
                    return;
                }
            }
        }
        for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(property);
                field.setAccessible(true);
                field.set(bean, convert(value, field.getGenericType()));
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }
}
