package de.brilaro.cewe.cewefotowelt.ui.task.util;

/**
 * The partner logo for the start screen decoration is missing, empty or could not be loaded.
 */
public class LogoEmptyException extends Exception {

	public LogoEmptyException(String message) {
		super(message);
	}

	public LogoEmptyException(Throwable cause) {
		super(cause);
	}
}
