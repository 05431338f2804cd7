package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.core.graphics.Density;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;

/**
 * Only the print densities of a construction manual, read from its production element (in dots
 * per inch): the production density and the thresholds above which an image shows yellow and
 * green.
 */
public class ConstructionManualJustDensity {

	@Element
	private Production production;

	public Density getProductionDensity() {
		return new Density(production.printDpi, Density.UnitDensity.DotsPerInch);
	}

	public Density getYellowAboveDensity() {
		return new Density(production.yellowDpi, Density.UnitDensity.DotsPerInch);
	}

	public Density getGreenDensity() {
		return new Density(production.greenDpi, Density.UnitDensity.DotsPerInch);
	}

	static class Production {
		@Attribute
		double printDpi;
		@Attribute
		double yellowDpi;
		@Attribute
		double greenDpi;
	}
}
