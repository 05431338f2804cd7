/*
 * Carries a PricelistResponseContent as the content element of a response, on top of what
 * XTCIResponse holds; it is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer to a price list request.
 */
@Root(name = "response")
public class PricelistResponse extends XTCIResponse {

	@Element
	private PricelistResponseContent content;

	public PricelistResponseContent getContent() {
		return content;
	}

	public void setContent(PricelistResponseContent content) {
		this.content = content;
	}
}
