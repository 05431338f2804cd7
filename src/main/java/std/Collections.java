package std;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Helpers over collections; each returns a new collection.
 */
public final class Collections {
	private Collections() {
	}

	public static <In, Out> List<Out> map(Iterable<? extends In> src, Function<Out, ? super In> fn) {
		final List<Out> res = new ArrayList<>();
		for (In in : src) res.add(fn.apply(in));
		return res;
	}

	public static <T> List<T> list(T[] array) {
		return new ArrayList<>(Arrays.asList(array));
	}

	public static <T> List<T> emptyList() {
		return java.util.Collections.emptyList();
	}

	/**
	 * @return the index of the first element equal to value, or -1
	 */
	public static <T> int indexOf(T[] array, T value) {
		for (int i = 0; i < array.length; i++) {
			if (Objects.equals(array[i], value)) return i;
		}
		return -1;
	}

	/**
	 * @return the first element, or null if there is none
	 */
	public static <T> T first(Iterable<T> src) {
		for (T t : src) return t;
		return null;
	}

	public static <T> List<T> filterNotNull(Iterable<T> src) {
		final List<T> res = new ArrayList<>();
		for (T t : src) if (t != null) res.add(t);
		return res;
	}

	/**
	 * @return the elements in their order without duplicates
	 */
	public static <T> Set<T> asSet(Iterable<T> src) {
		final Set<T> res = new LinkedHashSet<>();
		for (T t : src) res.add(t);
		return res;
	}

	public static <T> List<T> asList(Collection<T> src) {
		return new ArrayList<>(src);
	}

	/**
	 * @return the elements by their key; a later element with an equal key wins
	 */
	public static <K, V> Map<K, V> associateBy(Iterable<V> src, Function<K, ? super V> key) {
		final Map<K, V> res = new LinkedHashMap<>();
		for (V v : src) res.put(key.apply(v), v);
		return res;
	}
}
