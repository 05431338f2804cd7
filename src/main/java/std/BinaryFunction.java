package std;

/**
 * A function of two parameters; the return type comes first.
 */
public interface BinaryFunction<R, A, B> {
	R apply(A a, B b);
}
