/*
 * Carries a ProductsResponseContent as the content element of a response, on top of what
 * XTCIResponse holds; it is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer naming the articles with product data.
 */
@Root(name = "response")
public class ProductsResponse extends XTCIResponse {

	@Element
	private ProductsResponseContent content;

	public ProductsResponseContent getContent() {
		return content;
	}

	public void setContent(ProductsResponseContent content) {
		this.content = content;
	}
}
