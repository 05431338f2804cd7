/*
 * Supplies a value of type T and may throw E.
 */
package std;

public interface ExceptionalSupplier<T, E extends Throwable> {
	T supply() throws E;
}
