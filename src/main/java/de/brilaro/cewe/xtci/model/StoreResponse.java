/*
 * Response whose content element is a single StoreLocation; the head and error code come from the
 * XTCIResponse base class.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer with a store.
 */
@Root(name = "response")
public class StoreResponse extends XTCIResponse {

	@Element
	private StoreLocation content;

	public StoreLocation getContent() {
		return content;
	}

	public void setContent(StoreLocation content) {
		this.content = content;
	}
}
