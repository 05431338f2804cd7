/*
 * Carries a PusheventsResponseContent as the content element of a response, on top of what
 * XTCIResponse holds; it is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer to a push event registration.
 */
@Root(name = "response")
public class PusheventsResponse extends XTCIResponse {

	@Element
	private PusheventsResponseContent content;

	public PusheventsResponseContent getContent() {
		return content;
	}

	public void setContent(PusheventsResponseContent content) {
		this.content = content;
	}
}
