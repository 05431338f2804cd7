package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer with the stores (or pickup points) near a place.
 */
@Root(name = "response")
public class StoresResponse extends XTCIResponse {

	@Element
	private StoresResponseContent content;

	public StoresResponseContent getContent() {
		return content;
	}

	public void setContent(StoresResponseContent content) {
		this.content = content;
	}
}
