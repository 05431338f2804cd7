/*
 * Static helpers that walk an iterable once and build a new ArrayList, LinkedHashSet or
 * LinkedHashMap in iteration order, plus thin wrappers over java.util.Collections and a few map
 * and removal shortcuts. Nothing here keeps state; the only results that are not freshly built are
 * emptyList, emptyMap and singletonList, which return the JDK's immutable instances.
 */
package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Small functional helpers over collections; the results are new mutable lists, sets and maps
 * in iteration order.
 */
public final class Collections {
    private Collections() {
    }

    public static <T, R> List<R> map(Iterable<? extends T> items, Function<? super T, ? extends R> fn) {
        List<R> out = new ArrayList<>();
        for (T t : items) {
            out.add(fn.apply(t));
        }
        return out;
    }

    public static <T, R> List<R> flatMap(Iterable<? extends T> items, Function<? super T, ? extends Collection<? extends R>> fn) {
        List<R> out = new ArrayList<>();
        for (T t : items) {
            // Each collection the function returns is appended in its own order, so [[1,2],[],[3]]
            // flattens to [1,2,3].
            out.addAll(fn.apply(t));
        }
        return out;
    }

    public static <T> List<T> filter(Iterable<? extends T> items, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (T t : items) {
            if (test.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    public static <T> List<T> filterNotNull(Iterable<? extends T> items) {
        // Nulls are dropped while the order of the remaining items is kept.
        return filter(items, t -> t != null);
    }

    /**
     * The first item that passes the test, or null.
     */
    public static <T> T first(Iterable<? extends T> items, Predicate<? super T> test) {
        // Stops at the first match; a null item that matches cannot be told apart from no match.
        for (T t : items) {
            if (test.test(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The first item, or null for an empty collection.
     */
    public static <T> T first(Iterable<? extends T> items) {
        Iterator<? extends T> it = items.iterator();
        // Only one element is fetched, so the rest of the iterable is not walked; a null first
        // element also gives null.
        return it.hasNext() ? it.next() : null;
    }

    public static <T> boolean any(Iterable<? extends T> items, Predicate<? super T> test) {
        for (T t : items) {
            if (test.test(t)) {
                return true;
            }
        }
        return false;
    }

    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        java.util.Collections.sort(list);
    }

    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        java.util.Collections.sort(list, comparator);
    }

    /**
     * The value of the key; a missing one is created by the supplier and stored first.
     */
    public static <K, V> V getOrPut(Map<K, V> map, K key, Supplier<? extends V> create) {
        // A key that is present but mapped to null counts as missing: the supplier runs and its
        // value replaces the null.
        V v = map.get(key);
        if (v == null) {
            v = create.get();
            map.put(key, v);
        }
        return v;
    }

    /**
     * Counts the key up by one (from 0) and returns the new count.
     */
    public static <K> int incrementAndGet(Map<K, Integer> map, K key) {
        Integer v = map.get(key);
        // An absent key starts at 1; a stored 3 becomes 4, which is stored and returned.
        int n = v == null ? 1 : v + 1;
        map.put(key, n);
        return n;
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // Sized to the array so the copy needs no growth; the list is a separate ArrayList, not a
        // view of the varargs array.
        List<T> out = new ArrayList<>(items.length);
        java.util.Collections.addAll(out, items);
        return out;
    }

    public static <T> List<T> asList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }

    public static <T> Set<T> asSet(Collection<? extends T> items) {
        // Duplicates collapse to their first occurrence, whose position sets the order.
        return new LinkedHashSet<>(items);
    }

    public static <T> List<T> newList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }

    public static <T> List<T> concat(Collection<? extends T> a, Collection<? extends T> b) {
        List<T> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    public static <T> List<T> emptyList() {
        // Unlike most results here, this list is immutable, so adding to it throws
        // UnsupportedOperationException.
        return java.util.Collections.emptyList();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return java.util.Collections.emptyMap();
    }

    public static <T> List<T> singletonList(T item) {
        return java.util.Collections.singletonList(item);
    }

    public static <T> boolean removeIf(Collection<T> items, Predicate<? super T> test) {
        return items.removeIf(test);
    }

    /**
     * Removes only the first item that passes the test; true if one was removed.
     */
    public static <T> boolean removeIfFirst(Collection<T> items, Predicate<? super T> test) {
        // The iterator's own remove is used, so removing during the walk is legal; later matches
        // stay in the collection.
        for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
            if (test.test(it.next())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public static <T> boolean addIfNotNull(Collection<T> items, T item) {
        // For null the collection is never touched; otherwise the result is whatever add returns,
        // so it is false for an element a set already holds.
        return item != null && items.add(item);
    }

    public static <K, V> Map<K, V> associateWith(Iterable<? extends K> keys, Function<? super K, ? extends V> value) {
        Map<K, V> out = new LinkedHashMap<>();
        for (K k : keys) {
            // A repeated key keeps its first position in the map while its value is computed again
            // and the last one stays.
            out.put(k, value.apply(k));
        }
        return out;
    }

    public static <K, V> Map<K, V> associateBy(Iterable<? extends V> values, Function<? super V, ? extends K> key) {
        Map<K, V> out = new LinkedHashMap<>();
        for (V v : values) {
            // When two values give the same key, the later value wins but sits at the earlier
            // key's position.
            out.put(key.apply(v), v);
        }
        return out;
    }

    public static String toString(Collection<?> items) {
        // String.valueOf turns a null collection into the text "null" instead of throwing.
        return String.valueOf(items);
    }
}
