package de.brilaro.cewe.applib.core;

/**
 * Marks the main activity of a CEWE app.
 */
public interface IActivityCewe {
}
