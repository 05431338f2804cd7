package std.datasource.implementations.flt.exception;

/**
 * A transaction was built with arguments its operation does not allow.
 */
public class TransactionNotSupported extends RuntimeException {
	public TransactionNotSupported (String message) {
		super(message);
	}
}
