package de.brilaro.core.concurrent;

/**
 * A boolean that readers wait for until it is set.
 */
public class ConditionalBoolean extends ConditionalValue<Boolean> {
}
