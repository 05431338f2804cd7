package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * An answer with a single text (e.g. a URL).
 */
@Root(name = "response")
public class TextResponse extends XTCIResponse {

	@Element
	private InnerElementString content;

	public InnerElementString getContent() {
		return content;
	}

	public void setContent(InnerElementString content) {
		this.content = content;
	}
}
