package de.brilaro.cewe.xtci;

/**
 * An entity (article, add-on, category, stored answer) asked for is not known. Unchecked: the
 * article lookups are called both inside and outside of a catch of it.
 */
public class EntityNotFoundException extends RuntimeException {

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
