package de.brilaro.cewe.applib.core;

/**
 * Marks the application of a CEWE app.
 */
public interface IApplicationCewe {

	/**
	 * Milliseconds since the application finished its start-up.
	 */
	long getElapsedTime();
}
