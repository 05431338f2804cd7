package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.core.json.JSONObject;

/**
 * Whether a shop session is linked with an account: when it was linked, null if it is not.
 */
public class CMPSSOConnected {

	private final JSONObject mJson;

	public CMPSSOConnected(String json) {
		mJson = new JSONObject(json);
	}

	public Long getConnected() {
		return mJson.has("connected") && !mJson.isNull("connected") ? mJson.getLong("connected") : null;
	}
}
