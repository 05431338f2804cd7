/*
 * Holds a request's head as attributes: a session string, plus the client id and version, key
 * account id, language, country and campaign. The class enforces no choice between the session and
 * the client data; every field is set independently and may be left unset.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Who sends a request: the session, or the client data before there is one.
 */
@Root(name = "head")
public class RequestHead {

	@Attribute
	private String session;

	/**
	 * Primitive, so an unset client id reads 0 rather than being absent; keyaccountId below
	 * behaves the same way.
	 */
	@Attribute
	private int clientId;

	@Attribute
	private String clientVersion;

	@Attribute
	private int keyaccountId;

	/**
	 * This and country are free strings; no format is checked here.
	 */
	@Attribute
	private String language;

	@Attribute
	private String country;

	@Attribute
	private String campaign;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public int getKeyaccountId() {
		return keyaccountId;
	}

	public void setKeyaccountId(int keyaccountId) {
		this.keyaccountId = keyaccountId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCampaign() {
		return campaign;
	}

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}
}
