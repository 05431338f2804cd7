package com.brilaro.wdg.filter;

import de.brilaro.property.Property;

/**
 * The settings of one image filter; each filter's settings are a properties interface extending
 * this one (see de.brilaro.property.Properties).
 */
public interface FilterSettings {

	/**
	 * The id of the filter these settings are for (an effect type's filter id).
	 */
	Property<String> filterId();
}
