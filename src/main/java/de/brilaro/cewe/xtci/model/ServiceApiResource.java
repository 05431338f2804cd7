/*
 * Holds one outside service's name, key, secret and a special URI as four string attributes of a
 * serviceapiresource element. The values are stored and returned exactly as received; no
 * decryption or checking happens in this class, so any decoding is left to the code that reads
 * them.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Credentials of an outside service, handed out by XTCI encrypted.
 */
@Root(name = "serviceapiresource")
public class ServiceApiResource {

	@Attribute
	private String name;

	@Attribute
	private String apiKey;

	@Attribute
	private String apiSecret;

	@Attribute
	private String specialUri;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public void setApiSecret(String apiSecret) {
		this.apiSecret = apiSecret;
	}

	public String getSpecialUri() {
		return specialUri;
	}

	public void setSpecialUri(String specialUri) {
		this.specialUri = specialUri;
	}
}
