package de.brilaro.cewe.applib.core.service.projects;

/**
 * The states a queued project job goes through.
 */
public enum QueueJobStatus {
	WAITING,
	PROCESSING,
	SUCCESS,
	FAILED,
	CANCELLED
}
