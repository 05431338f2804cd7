package de.brilaro.cewe.prints.model;

import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;

/**
 * The model of a prints project: its prints and the settings new prints start with.
 */
public interface PrintCollection {

	PropertyList<Print> prints();

	Property<LastUsedSettings> lastUsedSettings();
}
