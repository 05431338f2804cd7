package de.brilaro.property;

import java.util.List;

/**
 * A list value of a properties object.
 */
public interface PropertyList<T> extends List<T> {
}
