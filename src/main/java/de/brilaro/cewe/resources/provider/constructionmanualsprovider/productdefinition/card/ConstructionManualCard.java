package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card;

import de.brilaro.xml.serializer.reflection.Attribute;

/**
 * Construction manual of a greeting card; a simplex card is printed on one side only.
 */
public class ConstructionManualCard {

	@Attribute
	private boolean simplexType;

	public boolean isSimplexType() {
		return simplexType;
	}
}
