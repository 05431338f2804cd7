/*
 * A yes-or-no test on a value, used with lambdas such as the trace searches in Objects.
 */
package de.brilaro.core.lang;

public interface Predicate<T> {
    boolean apply(T value);
}
