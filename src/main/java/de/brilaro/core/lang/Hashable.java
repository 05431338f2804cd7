package de.brilaro.core.lang;

/**
 * Feeds its own state into a hash calculator.
 */
public interface Hashable {
    void hash(HashCalculator calculator);
}
