package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * Opens a session; the parameters are the session creation arguments.
 */
@Root(name = "request")
public class SessionRequest extends XTCIRequest {



	public static final String OPERATION = "session";

	public SessionRequest() {
		super(OPERATION);
	}
}
