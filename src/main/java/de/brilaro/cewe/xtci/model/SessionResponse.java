/*
 * Carries a SessionInfo as the content element of a response, on top of what XTCIResponse holds;
 * it is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer with the opened session.
 */
@Root(name = "response")
public class SessionResponse extends XTCIResponse {

	@Element
	private SessionInfo content;

	public SessionInfo getContent() {
		return content;
	}

	public void setContent(SessionInfo content) {
		this.content = content;
	}
}
