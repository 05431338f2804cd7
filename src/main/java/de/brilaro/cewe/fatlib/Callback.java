package de.brilaro.cewe.fatlib;

/**
 * Work handed to the FAT library, which calls it back.
 */
public interface Callback {

	void doStuff();
}
