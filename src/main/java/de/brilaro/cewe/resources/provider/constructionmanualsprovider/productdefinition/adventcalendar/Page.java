package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar;

import de.brilaro.xml.serializer.reflection.Attribute;

/**
 * The page of an advent calendar, in millimetres.
 */
public class Page {

	@Attribute
	private Double width;
	@Attribute
	private Double height;

	public Double getWidth() {
		return width;
	}

	public Double getHeight() {
		return height;
	}
}
