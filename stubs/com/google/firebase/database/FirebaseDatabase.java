// Stand-in of Firebase's FirebaseDatabase (Realtime Database), for running under Robolectric: one
// in-memory JSON tree per process, kept here with its value listeners. Callbacks go to the main
// looper. Clear it between runs with FirebaseDatabase.getInstance().getReference().removeValue().
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // Guards everything below. Inner nodes are HashMaps with at least one child; leaves are
    // String, Boolean, Long or Double. The whole tree sits under the key "" so the root may be a leaf.
    private static final Object LOCK = new Object();
    private static final HashMap<String, Object> holder = new HashMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static long pushCount;

    private static final class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** For other stand-ins: the value at path right now, shaped as DataSnapshot.getValue() gives it. */
    @SuppressWarnings("unchecked")
    public static <T> T readNow(String path) {
        synchronized (LOCK) {
            return (T) export(find(join("", path)));
        }
    }

    static String join(String path, String child) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return sb.toString();
    }

    /** A 20-character key: 8 for the time, 12 for a counter, so keys sort in the order made. */
    static String pushKey() {
        synchronized (LOCK) {
            char[] key = new char[20];
            long time = System.currentTimeMillis();
            for (int i = 7; i >= 0; i--, time /= 64) {
                key[i] = PUSH_CHARS.charAt((int) (time % 64));
            }
            long count = pushCount++;
            for (int i = 19; i >= 8; i--, count /= 64) {
                key[i] = PUSH_CHARS.charAt((int) (count % 64));
            }
            return new String(key);
        }
    }

    /** Applies each path's new value (null deletes), then tells the listeners whose value changed. */
    static void write(Map<String, Object> values) {
        synchronized (LOCK) {
            Map<Registration, Object> before = new LinkedHashMap<>();
            for (Registration r : registrations) {
                before.put(r, copy(find(r.path)));
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String path = e.getKey();
                put(holder, path.isEmpty() ? new String[]{""} : ("/" + path).split("/"), 0, toNode(e.getValue()));
            }
            for (Map.Entry<Registration, Object> e : before.entrySet()) {
                Object after = copy(find(e.getKey().path));
                if (!Objects.equals(e.getValue(), after)) {
                    deliver(e.getKey(), after, true);
                }
            }
        }
    }

    static void addListener(String path, ValueEventListener listener, boolean keep) {
        synchronized (LOCK) {
            Registration r = new Registration(path, listener);
            if (keep) {
                registrations.add(r);
            }
            // A single read gives the value as it is when it arrives, as a server round trip does.
            deliver(r, keep ? copy(find(path)) : null, keep);
        }
    }

    static void removeListener(String path, ValueEventListener listener) {
        synchronized (LOCK) {
            registrations.removeIf(r -> r.path.equals(path) && r.listener == listener);
        }
    }

    private static void deliver(Registration r, Object node, boolean onlyWhileRegistered) {
        String key = r.path.isEmpty() ? null : r.path.substring(r.path.lastIndexOf('/') + 1);
        new Handler(Looper.getMainLooper()).post(() -> {
            Object value = node;
            synchronized (LOCK) {
                if (onlyWhileRegistered && !registrations.contains(r)) {
                    return;
                }
                if (!onlyWhileRegistered) {
                    value = copy(find(r.path));
                }
            }
            r.listener.onDataChange(new DataSnapshot(key, value));
        });
    }

    private static Object find(String path) {
        Object node = holder.get("");
        if (!path.isEmpty()) {
            for (String segment : path.split("/")) {
                node = node instanceof HashMap ? ((HashMap<?, ?>) node).get(segment) : null;
            }
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void put(HashMap<String, Object> map, String[] segments, int i, Object node) {
        String key = segments[i];
        if (i == segments.length - 1) {
            if (node == null) {
                map.remove(key);
            } else {
                map.put(key, node);
            }
            return;
        }
        Object child = map.get(key);
        if (!(child instanceof HashMap)) {
            if (node == null) {
                return;
            }
            child = new HashMap<String, Object>();
            map.put(key, child);
        }
        put((HashMap<String, Object>) child, segments, i + 1, node);
        if (((HashMap<String, Object>) child).isEmpty()) {
            map.remove(key);
        }
    }

    /** A written value as a tree node: numbers as Long when whole, lists keyed "0", "1", ...; empty is null. */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
            }
            return ((Number) value).longValue();
        }
        HashMap<String, Object> node = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toNode(e.getValue());
                if (child != null) {
                    node.put(String.valueOf(e.getKey()), child);
                }
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toNode(list.get(i));
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
        } else {
            throw new IllegalArgumentException("Firebase stand-in can't store a " + value.getClass().getName());
        }
        return node.isEmpty() ? null : node;
    }

    private static Object copy(Object node) {
        if (!(node instanceof HashMap)) {
            return node;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : ((HashMap<?, ?>) node).entrySet()) {
            result.put((String) e.getKey(), copy(e.getValue()));
        }
        return result;
    }

    /**
     * A tree node as Firebase reads it back: a fresh HashMap, or an ArrayList (nulls in the gaps)
     * when all keys are integers and the largest is under twice their number.
     */
    static Object export(Object node) {
        if (!(node instanceof HashMap)) {
            return node;
        }
        HashMap<?, ?> map = (HashMap<?, ?>) node;
        boolean allIntegers = true;
        int max = -1;
        for (Object key : map.keySet()) {
            allIntegers &= ((String) key).matches("0|[1-9][0-9]{0,8}");
            max = allIntegers ? Math.max(max, Integer.parseInt((String) key)) : max;
        }
        if (allIntegers && max < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(export(map.get(String.valueOf(i))));
            }
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            result.put((String) e.getKey(), export(e.getValue()));
        }
        return result;
    }
}
