package std;

/**
 * Thrown when a contract is violated, e.g. get() on a Result which holds an error. An Error, so
 * catch (Exception) does not swallow it.
 */
public class Panic extends Error {
	public Panic() {
	}

	public Panic(String message) {
		super(message);
	}

	public Panic(Throwable cause) {
		super(cause);
	}

	public Panic(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * An error object which is no Throwable is kept in the message.
	 */
	public Panic(String message, Object err) {
		super(err instanceof Throwable ? message : message + ": " + err, err instanceof Throwable ? (Throwable) err : null);
	}
}
