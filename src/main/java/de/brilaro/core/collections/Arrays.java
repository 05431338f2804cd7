package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Helpers for arrays.
 */
public final class Arrays {
    private Arrays() {
    }

    /**
     * Changes a copy of the array's elements as a list.
     */
    public interface ArrayListMutator<T> {
        void mutate(ArrayList<T> list);
    }

    public static <T> boolean contains(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T t : array) {
            if (t == value || (t != null && t.equals(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy on write: returns a new array with the elements after the mutator changed them; the
     * given array stays unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] cow(T[] array, ArrayListMutator<T> mutator) {
        ArrayList<T> list = new ArrayList<>(java.util.Arrays.asList(array));
        mutator.mutate(list);
        T[] out = (T[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), list.size());
        return list.toArray(out);
    }

    /**
     * A new mutable list of the elements.
     */
    public static <T> List<T> toList(T[] array) {
        return new ArrayList<>(java.util.Arrays.asList(array));
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return java.util.Arrays.asList(items);
    }

    public static <T> void sort(T[] array, Comparator<? super T> comparator) {
        java.util.Arrays.sort(array, comparator);
    }

    public static boolean equals(Object[] a, Object[] b) {
        return java.util.Arrays.equals(a, b);
    }

    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        for (T t : values) {
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * True if the value equals one of the candidates.
     */
    @SafeVarargs
    public static <T> boolean anyEquals(T value, T... candidates) {
        return contains(candidates, value);
    }

    public static <T> boolean any(T[] array, Predicate<? super T> test) {
        for (T t : array) {
            if (test.test(t)) {
                return true;
            }
        }
        return false;
    }
}
