/*
 * Carries an OrderPlacement as the content element of a response, on top of what XTCIResponse
 * holds; it has only a getter and setter.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer to placing an order.
 */
@Root(name = "response")
public class OrderPlacementResponse extends XTCIResponse {

	@Element
	private OrderPlacement content;

	public OrderPlacement getContent() {
		return content;
	}

	public void setContent(OrderPlacement content) {
		this.content = content;
	}
}
