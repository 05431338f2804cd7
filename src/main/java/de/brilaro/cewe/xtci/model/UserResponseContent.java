package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A customer account as XTCI answers it, with its settings.
 */
@Root(name = "content")
public class UserResponseContent extends User {

	@Element
	private InnerElementBoolean defaultingUser;

	public InnerElementBoolean getDefaultingUser() {
		return defaultingUser;
	}

	public void setDefaultingUser(InnerElementBoolean defaultingUser) {
		this.defaultingUser = defaultingUser;
	}
}
