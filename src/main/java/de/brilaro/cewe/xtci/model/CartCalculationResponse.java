/*
 * Carries the CartCalculation as the content of a cart-calculation answer, on top of what
 * XTCIResponse holds.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer to a cart calculation.
 */
@Root(name = "response")
public class CartCalculationResponse extends XTCIResponse {

	@Element
	private CartCalculation content;

	public CartCalculation getContent() {
		return content;
	}

	public void setContent(CartCalculation content) {
		this.content = content;
	}
}
