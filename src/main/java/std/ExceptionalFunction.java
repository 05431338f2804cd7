package std;

/**
 * A function from P to R which may throw E; the return type comes first.
 */
public interface ExceptionalFunction<R, P, E extends Throwable> {
	R apply(P p) throws E;
}
