package de.brilaro.cewe.prints.model;

import de.brilaro.property.Property;

import std.datasource.abstractions.dao.Id;

/**
 * One photo print of a prints project: the photo (resource), its article (format and paper), how
 * many copies, how the photo fills the print, and the crop matrix set in the print editor (none
 * means the default placement for the aspect ratio).
 */
public interface Print {

	Property<String> id();

	Property<Id> resource();

	Property<String> articleId();

	Property<Integer> quantity();

	Property<PrintAspectRatio> aspectRatio();

	/** The 9 values of the photo's placement matrix on the print. */
	Property<float[]> matrix();
}
