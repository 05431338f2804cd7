/*
 * Reads a poster's production element, with its page size and three print densities, all stored as
 * plain doubles. Each get wraps the raw value into a new unit-tagged scalar: millimetres for
 * lengths, dots per inch for densities.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster;

import com.brilaro.wdg.Scalar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;

/**
 * Construction manual of a poster (wall art): its page and its print densities in dots per inch.
 */
public class ConstructionManualPoster {

	@Element
	private Production production;

	public Production getProduction() {
		return production;
	}

	/**
	 * Unlike the print density, which is reached only through Production, the yellow and green
	 * thresholds are exposed here; if no production element was read, these getters throw a
	 * NullPointerException.
	 */
	public Scalar<Scalar.UnitDensity> getYellowDpi() {
		return Scalar.UnitDensity.density(production.yellowDpi, Scalar.UnitDensity.DotsPerInch);
	}

	public Scalar<Scalar.UnitDensity> getGreenDpi() {
		return Scalar.UnitDensity.density(production.greenDpi, Scalar.UnitDensity.DotsPerInch);
	}

	public static class Production {
		@Attribute
		private double printDpi;
		@Attribute
		private double yellowDpi;
		@Attribute
		private double greenDpi;
		@Element
		private Page page;

		public Scalar<Scalar.UnitDensity> getPrintDensity() {
			return Scalar.UnitDensity.density(printDpi, Scalar.UnitDensity.DotsPerInch);
		}

		public Page getPage() {
			return page;
		}
	}

	public static class Page {
		@Attribute
		private double width;
		@Attribute
		private double height;

		/**
		 * The width of the printed page (the file states millimetres).
		 */
		public Scalar<Scalar.UnitLength> getWidth() {
			return Scalar.UnitLength.length(width, Scalar.UnitLength.Millimeter);
		}

		/**
		 * Like the width, the height is passed through unscaled and tagged as millimetres.
		 */
		public Scalar<Scalar.UnitLength> getHeight() {
			return Scalar.UnitLength.length(height, Scalar.UnitLength.Millimeter);
		}
	}
}
