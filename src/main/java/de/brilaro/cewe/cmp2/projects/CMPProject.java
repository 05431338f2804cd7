package de.brilaro.cewe.cmp2.projects;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A project stored in the cloud: its id, title, product, the client's meta info (JSON text), last
 * change, and the lock id when the caller holds its lock.
 */
public class CMPProject {

	private final JSONObject mJson;

	public CMPProject(JSONObject json) {
		mJson = json;
	}

	public String getId() {
		return mJson.getString("id");
	}

	public String getTitle() {
		return mJson.optString("title", "");
	}

	public int getArticleId() {
		return mJson.optInt("articleId", 0);
	}

	public String getProductType() {
		return mJson.optString("productType", null);
	}

	public String getClientMetaInfo() {
		return mJson.optString("clientMetaInfo", null);
	}

	public long getLastModified() {
		return mJson.optLong("lastModified", 0L);
	}

	/**
	 * The lock id if the caller holds the project's lock, else null.
	 */
	public String getLockId() {
		return mJson.optString("lockId", null);
	}

	/**
	 * The lock id; an empty text when the caller holds no lock.
	 */
	public String getNonNullLockId() {
		String lockId = getLockId();
		return lockId == null ? "" : lockId;
	}

	/**
	 * How much of the project was uploaded (0 to 100), null when not given.
	 */
	public Integer getUploadPercent() {
		return mJson.isNull("uploadPercent") ? null : mJson.getInt("uploadPercent");
	}

	public boolean isLocked() {
		return mJson.optBoolean("locked", false);
	}

	/**
	 * A copy of the project's JSON.
	 */
	public JSONObject toJson() {
		return new JSONObject(mJson.toString());
	}

	public static CMPResponseFactory<CMPProject> factory() {
		return json -> new CMPProject(new JSONObject(json));
	}

	public static CMPResponseFactory<List<CMPProject>> listFactory() {
		return json -> {
			JSONArray a = new JSONObject(json).getJSONArray("projects");
			List<CMPProject> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				l.add(new CMPProject(a.getJSONObject(i)));
			}
			return l;
		};
	}
}
