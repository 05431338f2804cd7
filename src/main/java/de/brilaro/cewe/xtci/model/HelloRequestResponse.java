/*
 * Carries a HelloRequestContent as the content element of a response, on top of whatever the
 * XTCIResponse base class holds; it has only a getter and setter.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer naming the server to use.
 */
@Root(name = "response")
public class HelloRequestResponse extends XTCIResponse {

	@Element
	private HelloRequestContent content;

	public HelloRequestContent getContent() {
		return content;
	}

	public void setContent(HelloRequestContent content) {
		this.content = content;
	}
}
