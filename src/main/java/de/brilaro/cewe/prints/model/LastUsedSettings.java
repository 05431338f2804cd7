package de.brilaro.cewe.prints.model;

import de.brilaro.property.Property;

/**
 * The settings last chosen for all prints; photos added to the project get them.
 */
public interface LastUsedSettings {

	Property<String> defaultArticleId();

	Property<Integer> defaultQuantity();

	Property<PrintAspectRatio> defaultAspectRatio();
}
