package de.brilaro.cewe.prints.model;

import java.util.List;

import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;

/**
 * The model of a prints project: its prints and the settings new prints start with.
 */
public interface PrintCollection extends ProjectResourceAccess {

	PropertyList<Print> prints();

	Property<LastUsedSettings> lastUsedSettings();

	/** The photos of the prints, as a project model names them (the checkout counts the upload by them). */
	@Override
	default List<ResourceHolder> getResources() {
		return new ProjectResourceAccessAdapter(this).getResources();
	}
}
