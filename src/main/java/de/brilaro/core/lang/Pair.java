/*
 * Holds two public, freely settable values; equality and hash depend on both, and nulls are
 * allowed.
 */
package de.brilaro.core.lang;

/**
 * A mutable pair of two values.
 */
public class Pair<A, B> {
    public A first;
    public B second;

    public Pair() {
    }

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // Null-safe on both sides and blind to type arguments, so a Pair<String, Integer> can
        // equal a Pair<Object, Object> holding equal values.
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        // A first hash of 2 and a second hash of 3 give 2 * 31 + 3 = 65; a pair changed while held
        // as a hash key is then looked up under a new hash.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
