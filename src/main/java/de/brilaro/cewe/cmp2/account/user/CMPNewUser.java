package de.brilaro.cewe.cmp2.account.user;

import de.brilaro.core.json.JSONObject;

/**
 * An account to register: its locale, salutation, name, mail address and password, the device it
 * is registered from, and optionally the shop session to link it with.
 */
public class CMPNewUser {

	private final JSONObject mJson = new JSONObject();

	public CMPNewUser(String locale, String salutation, String firstName, String lastName, String email, String password, String deviceName, boolean permanent, String xtciSession) {
		mJson.put("locale", locale).put("salutation", salutation).put("firstName", firstName).put("lastName", lastName)
				.put("email", email).put("password", password).put("deviceName", deviceName).put("permanent", permanent);
		if (xtciSession != null) {
			mJson.put("xtciSession", xtciSession);
		}
	}

	public JSONObject toJson() {
		return mJson;
	}
}
