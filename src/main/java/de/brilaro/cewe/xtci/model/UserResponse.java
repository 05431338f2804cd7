/*
 * Response whose content element is a UserResponseContent, the account plus its defaultingUser
 * flag; head and error code come from XTCIResponse.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The answer with a customer account.
 */
@Root(name = "response")
public class UserResponse extends XTCIResponse {

	@Element
	private UserResponseContent content;

	public UserResponseContent getContent() {
		return content;
	}

	public void setContent(UserResponseContent content) {
		this.content = content;
	}
}
