/*
 * Reads a photo print's width and height attributes as doubles and returns each as a new scalar
 * length in millimetres, passing the raw value through unconverted.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print;

import com.brilaro.wdg.Scalar;

import de.brilaro.xml.serializer.reflection.Attribute;

/**
 * Construction manual of a photo print: its size in millimetres.
 */
public class ConstructionManualPrint {

	@Attribute
	private double width;
	@Attribute
	private double height;

	public Scalar<Scalar.UnitLength> getWidth() {
		return Scalar.UnitLength.length(width, Scalar.UnitLength.Millimeter);
	}

	public Scalar<Scalar.UnitLength> getHeight() {
		return Scalar.UnitLength.length(height, Scalar.UnitLength.Millimeter);
	}
}
