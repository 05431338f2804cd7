package std;

/**
 * A function from P to R; the return type comes first.
 */
public interface Function<R, P> {
	R apply(P p);
}
