/*
 * Produces a value on demand through its single argument-free get method.
 */
package std;

public interface Supplier<T> {
	T get();
}
