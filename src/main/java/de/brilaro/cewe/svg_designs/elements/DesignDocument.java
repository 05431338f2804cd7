package de.brilaro.cewe.svg_designs.elements;

import de.brilaro.cewe.svg_designs.Design;

import std.datasource.abstractions.dao.Path;

/**
 * One SVG file of a design: a page (or a variant of it) with its image placeholders and text
 * areas.
 */
public interface DesignDocument {

	Design getDesign();

	Path getFilePath();

	String getDesignElementId();

	void setDesignElementId(String designElementId);

	int getImagePlaceholderCount();

	void setImagePlaceHolderCount(int count);

	int getTextAreaCount();

	void setTextAreaCount(int count);

	/**
	 * True where the page is meant to carry text: it has text areas.
	 */
	boolean allowsNewText();
}
