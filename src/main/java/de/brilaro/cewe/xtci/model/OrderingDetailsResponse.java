/*
 * Carries an OrderingDetailsResponseContent as the content element of a response, on top of what
 * XTCIResponse holds; the content is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer to an ordering details request.
 */
@Root(name = "response")
public class OrderingDetailsResponse extends XTCIResponse {

	@Element
	private OrderingDetailsResponseContent content;

	public OrderingDetailsResponseContent getContent() {
		return content;
	}

	public void setContent(OrderingDetailsResponseContent content) {
		this.content = content;
	}
}
