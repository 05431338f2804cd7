package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * Asks what the shop offers the client.
 */
@Root(name = "request")
public class OrderingDetailsRequest extends XTCIRequest {



	public static final String OPERATION = "orderingdetails";

	public OrderingDetailsRequest() {
		super(OPERATION);
	}
}
