package de.brilaro.property;

/**
 * A single value of a properties object; it may be empty.
 */
public interface Property<T> {

	T get();

	void set(T value);

	/**
	 * True when no value (null) is set.
	 */
	boolean isEmpty();

	/**
	 * True when a value is set.
	 */
	default boolean isPresent() {
		return !isEmpty();
	}
}
