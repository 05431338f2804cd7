/*
 * Holds an advent calendar's page, read from the manual's production element by the XML
 * unmarshaller and reached through the production getter.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar;

import de.brilaro.xml.serializer.reflection.Element;

/**
 * Construction manual of an advent calendar: its page.
 */
public class ConstructionManualAdventCalendar {

	@Element
	private Production production;

	public Production getProduction() {
		return production;
	}

	public static class Production {
		@Element
		private Page page;

		public Page getPage() {
			return page;
		}
	}
}
