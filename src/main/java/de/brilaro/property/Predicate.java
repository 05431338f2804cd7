package de.brilaro.property;

/**
 * A constraint on a value of a properties object.
 *
 * @param <S> the object holding the value
 * @param <T> the value
 */
public interface Predicate<S, T> {

	boolean apply(PropertiesContext ctx, S source, T obj);
}
