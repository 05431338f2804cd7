package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * What XTCI knows about an order before it is placed: an order of the same content placed earlier.
 */
@Root(name = "content")
public class OrderDeclarationResponseContent {

	@Element
	private InnerElementString previousOrderId;

	@Element
	private InnerElementString previousOrderTimeStamp;

	public InnerElementString getPreviousOrderId() {
		return previousOrderId;
	}

	public void setPreviousOrderId(InnerElementString previousOrderId) {
		this.previousOrderId = previousOrderId;
	}

	public InnerElementString getPreviousOrderTimeStamp() {
		return previousOrderTimeStamp;
	}

	public void setPreviousOrderTimeStamp(InnerElementString previousOrderTimeStamp) {
		this.previousOrderTimeStamp = previousOrderTimeStamp;
	}
}
