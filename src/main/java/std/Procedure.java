package std;

/**
 * Consumes a value.
 */
public interface Procedure<P> {
	void apply(P p);
}
