package de.brilaro.core.collections;

import java.util.Comparator;
import java.util.List;

/**
 * Orders items by their position in a given list; items not in the list come after, in their
 * natural order where they have one.
 */
public class ArrayIndexComparator<T> implements Comparator<T> {
    private final List<? extends T> mOrder;

    private ArrayIndexComparator(List<? extends T> order) {
        mOrder = order;
    }

    public static <T> ArrayIndexComparator<T> of(List<? extends T> order) {
        return new ArrayIndexComparator<>(order);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(T a, T b) {
        int ia = mOrder.indexOf(a);
        int ib = mOrder.indexOf(b);
        if (ia >= 0 || ib >= 0) {
            if (ia < 0) {
                return 1;
            }
            if (ib < 0) {
                return -1;
            }
            return Integer.compare(ia, ib);
        }
        if (a instanceof Comparable && b != null) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return 0;
    }
}
