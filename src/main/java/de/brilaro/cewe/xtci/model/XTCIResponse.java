package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * An answer of XTCI: its head, and the content the subclass declares.
 */
@Root(name = "response")
public abstract class XTCIResponse {

	@Element
	private Head head;

	public Head getHead() {
		return head;
	}

	public void setHead(Head head) {
		this.head = head;
	}

	/**
	 * The error code of the answer, 0 without a head or error code.
	 */
	public int getErrorCodeValue() {
		return head == null || head.getErrorcode() == null ? 0 : head.getErrorcode().getValue();
	}
}
