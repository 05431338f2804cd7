/*
 * A procedure over P that may throw E and returns nothing.
 */
package std;

public interface ExceptionalProcedure<P, E extends Throwable> {
	void apply(P p) throws E;
}
