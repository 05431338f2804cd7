package de.brilaro.cewe.applib.core.service.projects;

/**
 * What a queued project job does.
 */
public enum QueueJobKind {
	PUSH,
	PULL,
	RENAME,
	RESTORE,
	DELETE,
	CLONE,
	EXPORT,
	IMPORT_ALL,
	MERGE,
	UNKOWN,
	/**
	 * Ends the queue (never persisted).
	 */
	TERMINATE
}
