package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.event_boxes;

import de.brilaro.xml.serializer.reflection.Element;

/**
 * Construction manual of an event box: its outer and inner page.
 */
public class ConstructionManualEventBox {

	@Element
	private Page outerPage;
	@Element
	private Page innerPage;

	public Page getOuterPage() {
		return outerPage;
	}

	public Page getInnerPage() {
		return innerPage;
	}
}
