package de.brilaro.property;

import java.util.List;

/**
 * A list value of a properties object.
 */
public interface PropertyList<T> extends List<T> {

	/**
	 * The list itself, as a property's value is read.
	 */
	default List<T> get() {
		return this;
	}
}
