package de.brilaro.cewe.book.DesignStyleV2.exceptions;

/**
 * A design style cannot be applied to a page (no rule for it, no layout, no room).
 */
public class ApplicationException extends Exception {

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
