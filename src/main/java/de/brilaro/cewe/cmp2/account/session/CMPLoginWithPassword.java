package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.core.json.JSONObject;

/**
 * A sign-in with mail address and password from a device; a permanent session outlasts the app's
 * restart.
 */
public class CMPLoginWithPassword {

	private final String mEmail;
	private final String mDeviceName;
	private final String mPassword;
	private final boolean mPermanent;

	public CMPLoginWithPassword(String email, String deviceName, String password, boolean permanent) {
		mEmail = email;
		mDeviceName = deviceName;
		mPassword = password;
		mPermanent = permanent;
	}

	public JSONObject toJson() {
		return new JSONObject().put("email", mEmail).put("deviceName", mDeviceName).put("password", mPassword).put("permanent", mPermanent);
	}
}
