package de.brilaro.cewe.applib.core;

/**
 * Marks the application of a CEWE app.
 */
public interface IApplicationCewe {
}
