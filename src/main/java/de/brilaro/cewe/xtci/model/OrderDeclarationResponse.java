/*
 * Carries an OrderDeclarationResponseContent as the content element of a response, on top of what
 * XTCIResponse holds; the content is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer to an order declaration.
 */
@Root(name = "response")
public class OrderDeclarationResponse extends XTCIResponse {

	@Element
	private OrderDeclarationResponseContent content;

	public OrderDeclarationResponseContent getContent() {
		return content;
	}

	public void setContent(OrderDeclarationResponseContent content) {
		this.content = content;
	}
}
