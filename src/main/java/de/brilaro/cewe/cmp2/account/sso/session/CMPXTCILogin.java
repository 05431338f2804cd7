package de.brilaro.cewe.cmp2.account.sso.session;

import de.brilaro.core.json.JSONObject;

/**
 * A sign-in through a linked shop session from a device.
 */
public class CMPXTCILogin {

	private final String mDeviceName;

	public CMPXTCILogin(String deviceName) {
		mDeviceName = deviceName;
	}

	public JSONObject toJson() {
		return new JSONObject().put("deviceName", mDeviceName);
	}
}
