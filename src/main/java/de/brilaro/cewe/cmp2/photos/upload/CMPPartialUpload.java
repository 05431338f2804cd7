package de.brilaro.cewe.cmp2.photos.upload;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;

/**
 * The service's answer to a photo upload: the new photo's id, its MD5 hash and size as the
 * service received them.
 */
public class CMPPartialUpload {

	private final JSONObject mJson;

	public CMPPartialUpload(JSONObject json) {
		mJson = json;
	}

	public String getId() {
		return mJson.optString("id", null);
	}

	public String getMd5Hash() {
		return mJson.optString("md5Hash", null);
	}

	public int getFilesize() {
		return mJson.optInt("filesize", 0);
	}

	public static CMPResponseFactory<CMPPartialUpload> factory() {
		return json -> new CMPPartialUpload(new JSONObject(json));
	}
}
