// Replacement, in this project, for the Firebase Realtime Database server: the one tree of the running process, held in
// memory. A node is a String, Long, Double, Boolean or a TreeMap of child nodes (never empty: a map left empty is removed
// from its parent). Nodes are never changed once stored: a write copies the maps on its path, so a snapshot is just a node.
// Events are worked out at each write and posted, in order, to the main looper, as the real client delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class MemoryTree {

    /** Keys that are whole numbers sort first, by value; the others after them, as strings. */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long na = asNumber(a), nb = asNumber(b);
            if (na != null && nb != null) return na.compareTo(nb);
            if (na != null || nb != null) return na != null ? -1 : 1;
            return a.compareTo(b);
        }
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static long lastPushTime;
    private static int pushCount;

    /** A value or child listener added to a query, with the data it was last told of. */
    private static final class Registration {
        final Query query;
        final Object listener;
        Object seen;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private MemoryTree() {
    }

    private static Long asNumber(String key) {
        if (key.isEmpty() || key.length() > 10 || (key.length() > 1 && key.charAt(0) == '0')) return null;
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return null;
        }
        return Long.parseLong(key);
    }

    /** base and more joined into one path without empty segments ("" is the root). */
    static String join(String base, String more) {
        StringBuilder sb = new StringBuilder(base);
        for (String s : more.split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    /** 8 characters of time and 4 of a counter, from an alphabet in ASCII order, so keys sort by when they were made. */
    static synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        // These keys are 12 characters long, where Firebase push keys have 20 (8 of time, then 12
        // random). Ordering by creation time still holds.
        char[] key = new char[12];
        long t = now;
        for (int i = 7; i >= 0; i--, t >>>= 6) key[i] = PUSH_CHARS.charAt((int) (t & 63));
        int c = pushCount;
        for (int i = 11; i >= 8; i--, c >>>= 6) key[i] = PUSH_CHARS.charAt(c & 63);
        return new String(key);
    }

    private static Object get(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    static void set(String path, Object value) {
        Object node = toNode(value);
        List<Runnable> events = new ArrayList<>();
        synchronized (MemoryTree.class) {
            root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, node);
            for (Registration r : registrations) {
                Object now = view(r.query, get(root, r.query.path));
                if (!Objects.equals(now, r.seen)) {
                    events(r, r.seen, now, events);
                    r.seen = now;
                }
            }
        }
        post(events);
    }

    static void listen(Query query, Object listener, boolean once) {
        List<Runnable> events = new ArrayList<>();
        synchronized (MemoryTree.class) {
            Registration r = new Registration(query, listener);
            r.seen = view(query, get(root, query.path));
            if (listener instanceof ValueEventListener) {
                valueEvent(r, r.seen, events);
            } else {
                events(r, null, r.seen, events);
            }
            if (!once) registrations.add(r);
        }
        post(events);
    }

    static synchronized void remove(String path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private static void post(List<Runnable> events) {
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable e : events) main.post(e);
    }

    private static void valueEvent(final Registration r, Object node, List<Runnable> events) {
        final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(r.query.path), node);
        events.add(new Runnable() {
            @Override
            public void run() {
                if (r.active) ((ValueEventListener) r.listener).onDataChange(snapshot);
            }
        });
    }

    /** The events telling r's listener that its data went from before to now. */
    private static void events(final Registration r, Object before, Object now, List<Runnable> events) {
        if (r.listener instanceof ValueEventListener) {
            valueEvent(r, now, events);
            return;
        }
        final ChildEventListener l = (ChildEventListener) r.listener;
        final DatabaseReference ref = new DatabaseReference(r.query.path);
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
        Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
        for (Map.Entry<?, ?> e : old.entrySet()) {
            if (cur.containsKey(e.getKey())) continue;
            final DataSnapshot s = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
            events.add(new Runnable() {
                @Override
                public void run() {
                    if (r.active) l.onChildRemoved(s);
                }
            });
        }
        String previous = null;
        // onChildMoved is never sent. A child whose position changes gets only onChildChanged with
        // its new previous key, where Firebase also sends onChildMoved.
        for (Map.Entry<?, ?> e : cur.entrySet()) {
            final String prev = previous;
            previous = (String) e.getKey();
            final boolean added = !old.containsKey(e.getKey());
            if (!added && Objects.equals(old.get(e.getKey()), e.getValue())) continue;
            final DataSnapshot s = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
            events.add(new Runnable() {
                @Override
                public void run() {
                    if (!r.active) return;
                    if (added) l.onChildAdded(s, prev);
                    else l.onChildChanged(s, prev);
                }
            });
        }
    }

    /** The node as the query sees it: with orderByChild, the children at or after startAt, in that child's order. */
    private static Object view(final Query q, Object node) {
        if (q.orderBy == null || !(node instanceof Map)) return q.orderBy == null ? node : null;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) node;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (q.startAt == null || compareValues(get(e.getValue(), q.orderBy), q.startAt) >= 0) children.add(e);
        }
        children.sort(new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = compareValues(get(a.getValue(), q.orderBy), get(b.getValue(), q.orderBy));
                return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) ordered.put(e.getKey(), e.getValue());
        return ordered.isEmpty() ? null : ordered;
    }

    /** Values order as: none, false, true, numbers, strings, maps. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    /** What setValue was given, as a node: whole numbers as Long, maps, lists and beans as maps (null when empty). */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putNode(map, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) value) putNode(map, String.valueOf(i++), o);
        } else {
            try {
                for (Method m : value.getClass().getMethods()) {
                    String name = propertyOf(m);
                    if (name != null) putNode(map, name, m.invoke(value));
                }
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                        putNode(map, f.getName(), f.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't store " + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putNode(Map<String, Object> map, String key, Object value) {
        Object node = toNode(value);
        if (node != null) map.put(key, node);
    }

    /** The bean property a public getter reads (getName -> name, isDone -> done), or null if m is no getter. */
    private static String propertyOf(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0 || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String n = m.getName();
        int start = n.startsWith("get") ? 3 : n.startsWith("is") && (m.getReturnType() == boolean.class
                || m.getReturnType() == Boolean.class) ? 2 : 0;
        if (start == 0 || n.length() == start || m.getReturnType() == void.class) return null;
        return Character.toLowerCase(n.charAt(start)) + n.substring(start + 1);
    }

    /** A node as getValue() gives it: maps become HashMaps of plain values. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), plain(e.getValue()));
        return map;
    }

    /** A node as the given type: numbers converted to the number type, a map filled into a bean through its setters,
     * public fields and the fields that its public getters name (other properties are skipped). */
    static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        if (type == Object.class || Map.class.isAssignableFrom(type)) return plain(node);
        if (type == String.class) return node instanceof Map ? null : String.valueOf(node);
        if (type == boolean.class || type == Boolean.class) return (Boolean) node;
        if (node instanceof Number) {
            Number n = (Number) node;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == Number.class) return n;
        }
        // This throws IllegalArgumentException, where Firebase throws DatabaseException.
        if (!(node instanceof Map)) throw new IllegalArgumentException("Can't convert " + node + " to " + type.getName());
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            Object bean = c.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) setProperty(bean, (String) e.getKey(), e.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't make a " + type.getName() + " from " + plain(node), e);
        }
    }

    private static void setProperty(Object bean, String name, Object node) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
                m.invoke(bean, convert(node, m.getParameterTypes()[0]));
                return;
            }
        }
        Field f;
        try {
            f = bean.getClass().getField(name);
        } catch (NoSuchFieldException notPublic) {
            try {   // a property that a public getter names fills the class's own field of that name
                bean.getClass().getMethod("get" + setter.substring(3));
                f = bean.getClass().getDeclaredField(name);
                f.setAccessible(true);
            } catch (NoSuchMethodException | NoSuchFieldException ignored) {
                // The property is skipped silently here. Firebase logs a warning when a property
                // has no setter or field.
                return;   // a property the class has no way to take is left out
            }
        }
        if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) f.set(bean, convert(node, f.getType()));
    }
}
