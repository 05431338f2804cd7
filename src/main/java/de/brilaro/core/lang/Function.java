/*
 * A single-method function from an argument of type A to a result of type R.
 */
package de.brilaro.core.lang;

public interface Function<A, R> {
    R apply(A arg);
}
