package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path in the shared in-memory tree
 * of its FirebaseDatabase. setValue stores a bean as its properties, named as Firebase names them
 * (public getters getX()/isX() give "x", public fields their own name), with nested beans as maps
 * and lists as lists. Null properties and empty lists or maps are not stored; null deletes.
 */
public class DatabaseReference {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime = -1;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The path may hold several levels separated by slashes. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child with a new key: 8 characters of the time in milliseconds, then 12 random ones that
     * are counted up instead when the clock has not moved on, so keys sort in creation order. */
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (lastRandom) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            if (now == lastPushTime) {
                int i = 11;
                while (lastRandom[i] == 63) lastRandom[i--] = 0;
                lastRandom[i]++;
            } else {
                for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
            }
            lastPushTime = now;
            for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now % 64));
            for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return child(new String(key));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        database.write(path, toStored(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(toStored(item));
            return list.isEmpty() ? null : list;
        }
        Map<String, Object> node = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(node, String.valueOf(e.getKey()), e.getValue());
        } else {
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) put(node, field.getName(), get(field, value));
            }
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length != 0
                        || Modifier.isStatic(method.getModifiers()) || name.equals("getClass")) continue;
                put(node, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), get(method, value));
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        Object stored = toStored(value);
        if (stored != null) node.put(key, stored);
    }

    private static Object get(Object member, Object bean) {
        try {
            return member instanceof Field ? ((Field) member).get(bean) : ((Method) member).invoke(bean);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
