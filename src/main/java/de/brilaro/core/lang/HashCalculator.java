/*
 * Values fed in order through the update overloads build a hash that getHash returns as a string;
 * Hashable objects feed their own state through these overloads.
 */
package de.brilaro.core.lang;

import java.util.Collection;

public interface HashCalculator {
    void update(String str);

    void update(long i);

    void update(int i);

    void update(float i);

    void update(double i);

    void update(boolean i);

    void update(Boolean b);

    void update(Float f);

    void update(Hashable hashable);

    void update(Collection<? extends Hashable> list);

    String getHash();
}
