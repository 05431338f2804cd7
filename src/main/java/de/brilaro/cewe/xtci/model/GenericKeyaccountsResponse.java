/*
 * Carries the keyaccount list of a partner group as the content of the answer, on top of what
 * XTCIResponse holds.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer listing the partners of a partner group.
 */
@Root(name = "response")
public class GenericKeyaccountsResponse extends XTCIResponse {

	@Element
	private GenericKeyaccountsResponseContent content;

	public GenericKeyaccountsResponseContent getContent() {
		return content;
	}

	public void setContent(GenericKeyaccountsResponseContent content) {
		this.content = content;
	}
}
