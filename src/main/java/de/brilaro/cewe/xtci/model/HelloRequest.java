package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * Asks which server serves the client.
 */
@Root(name = "request")
public class HelloRequest extends XTCIRequest {



	public static final String OPERATION = "hello";

	public HelloRequest() {
		super(OPERATION);
	}
}
