package de.brilaro.cewe.cmp2.photos;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
	 * The file name on the device the photo was uploaded from, null if unknown.
	 */
	public String getOriginalFilename() {
		return mJson.optString("originalFilename", null);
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

	/**
	 * The album (collection) the photo belongs to, null for none.
	 */
	public String getAlbum() {
		return mJson.optString("album", null);
	}

	/**
	 * When the photo was taken (ms), 0 if unknown.
	 */
	public long getCaptureDate() {
		return mJson.optLong("captureDate", 0L);
	}

	public static CMPResponseFactory<CMPPhoto> factory() {
		return json -> new CMPPhoto(new JSONObject(json));
	}

	public static CMPResponseFactory<List<CMPPhoto>> listFactory() {
		return json -> {
			JSONArray a = new JSONObject(json).getJSONArray("photos");
			List<CMPPhoto> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				l.add(new CMPPhoto(a.getJSONObject(i)));
			}
			return l;
		};
	}
}
