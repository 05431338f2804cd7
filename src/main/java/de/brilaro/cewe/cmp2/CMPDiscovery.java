package de.brilaro.cewe.cmp2;

import de.brilaro.core.json.JSONObject;

/**
 * The discovery's answer: the base URL of the service.
 */
public final class CMPDiscovery {

	private final String mUrl;

	private CMPDiscovery(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public static CMPResponseFactory<CMPDiscovery> factory() {
		return json -> new CMPDiscovery(new JSONObject(json).getString("url"));
	}
}
