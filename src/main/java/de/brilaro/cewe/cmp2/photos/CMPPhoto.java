package de.brilaro.cewe.cmp2.photos;

import de.brilaro.core.json.JSONObject;

/**
 * A photo stored in the cloud: its id, file name, size in bytes and MD5 hash (by which the
 * projects' photos are found again).
 */
public class CMPPhoto {

	private final JSONObject mJson;

	public CMPPhoto(JSONObject json) {
		mJson = json;
	}

	public String getId() {
		return mJson.getString("id");
	}

	public String getName() {
		return mJson.optString("name", "");
	}

	/**
	 * Null when the listing left it out.
	 */
	public Long getFilesize() {
		return mJson.has("filesize") ? mJson.getLong("filesize") : null;
	}

	/**
	 * Null when the listing left it out (the detailed photo has it).
	 */
	public String getMD5Hash() {
		return mJson.optString("md5Hash", null);
	}
}
