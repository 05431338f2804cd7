/*
 * Holds the server address returned by a hello exchange as the single attribute of a content
 * element, with a plain getter and setter.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The server to use.
 */
@Root(name = "content")
public class HelloRequestContent {

	@Attribute
	private String serverUrl;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
}
