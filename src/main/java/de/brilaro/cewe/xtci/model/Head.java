/*
 * Holds the head of an answer: the errorcode element, whose value 0 means no error, and the
 * errortext element kept as an InnerElementString.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The head of an XTCI answer: its error code and text.
 */
@Root(name = "head")
public class Head {

	@Element
	private ErrorCode errorcode;

	@Element
	private InnerElementString errortext;

	public ErrorCode getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(ErrorCode errorcode) {
		this.errorcode = errorcode;
	}

	public InnerElementString getErrortext() {
		return errortext;
	}

	public void setErrortext(InnerElementString errortext) {
		this.errortext = errortext;
	}
}
