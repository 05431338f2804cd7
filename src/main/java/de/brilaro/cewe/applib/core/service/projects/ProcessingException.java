package de.brilaro.cewe.applib.core.service.projects;

/**
 * A project job failed while processing; ServiceProjects keeps the job for retry or cancel.
 */
public class ProcessingException extends Exception {
	public ProcessingException() {
	}

	public ProcessingException(String message) {
		super(message);
	}

	public ProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProcessingException(Throwable cause) {
		super(cause);
	}
}
