package de.brilaro.cewe.app;

import de.brilaro.core.collections.IEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A store of the app's configuration entries, by key.
 */
public interface CWConfigAbstraction {

	/**
	 * The entry of the key; a key never stored gives its registered field's default, or an empty
	 * entry.
	 */
	IEntry getEntry(String key);

	List<String> getKeys();

	void remove(String key);

	void save(File file) throws IOException;

	/**
	 * Writes the changed entries.
	 */
	void commit();

	String getAbstractionName();

	/**
	 * Declares fields, so their defaults are known.
	 */
	void registerFields(AbsCWConfigAbstraction.Field[] fields);
}
