/*
 * Holds a session string and the login of its customer as attributes of a content element, which
 * SessionResponse carries; both start null and have plain getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * An open session and the customer logged in to it.
 */
@Root(name = "content")
public class SessionInfo {

	@Attribute
	private String session;

	@Attribute
	private String login;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}
}
