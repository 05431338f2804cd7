package de.brilaro.cewe.xtci;

/**
 * An entity (article, add-on, category, stored answer) asked for is not known.
 */
public class EntityNotFoundException extends Exception {

	public EntityNotFoundException() {
	}

	public EntityNotFoundException(String message) {
		super(message);
	}

	public EntityNotFoundException(Throwable cause) {
		super(cause);
	}

	public EntityNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
