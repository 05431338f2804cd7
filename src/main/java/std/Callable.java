package std;

/**
 * Like java.util.concurrent.Callable, but without a checked exception.
 */
public interface Callable<T> {
	T call();
}
