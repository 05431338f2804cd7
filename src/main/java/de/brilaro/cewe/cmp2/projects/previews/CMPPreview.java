/*
 * Wraps one preview's JSON object and reads its id, type and order index when asked. The factories
 * parse one preview, or a list from the body's "previews" array in array order. The type is mapped
 * from its wire string through PreviewType.
 */
package de.brilaro.cewe.cmp2.projects.previews;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A preview image of a cloud project.
 */
public class CMPPreview {

	/**
	 * Each constant keeps the string the service uses for it.
	 */
	public enum PreviewType {
		PREVIEW("preview"),
		COVER_FRONT("coverFront"),
		SINGLE_PAGE("singlePage");

		private final String mValue;

		PreviewType(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}

		/**
		 * The lookup compares wire strings exactly. For example, "coverFront" gives COVER_FRONT,
		 * while "cover" gives null rather than an exception.
		 */
		public static PreviewType fromValue(String value) {
			for (PreviewType t : values()) {
				if (t.mValue.equals(value)) {
					return t;
				}
			}
			return null;
		}
	}

	private final JSONObject mJson;

	public CMPPreview(JSONObject json) {
		mJson = json;
	}

	public String getId() {
		return mJson.getString("id");
	}

	public PreviewType getType() {
		// An absent type is read as "", which matches no constant, so the result is null.
		return PreviewType.fromValue(mJson.optString("type", ""));
	}

	public int getOrderIndex() {
		// Previews without an order index all get 0.
		return mJson.optInt("orderIndex", 0);
	}

	public static CMPResponseFactory<CMPPreview> factory() {
		return json -> new CMPPreview(new JSONObject(json));
	}

	public static CMPResponseFactory<List<CMPPreview>> listFactory() {
		return json -> {
			JSONArray a = new JSONObject(json).getJSONArray("previews");
			List<CMPPreview> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				l.add(new CMPPreview(a.getJSONObject(i)));
			}
			return l;
		};
	}
}
