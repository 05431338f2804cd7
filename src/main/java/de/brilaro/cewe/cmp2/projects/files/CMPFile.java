/*
 * Wraps one file's JSON object from the cloud project service and reads each field only when
 * asked, with a default when an optional field is absent. The two factories turn a response body
 * into one file, or into a list built from the body's "files" array in array order.
 */
package de.brilaro.cewe.cmp2.projects.files;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A file stored with a cloud project.
 */
public class CMPFile {

	private final JSONObject mJson;

	public CMPFile(JSONObject json) {
		mJson = json;
	}

	public String getId() {
		// The id is read without a default, unlike every other field here.
		return mJson.getString("id");
	}

	public String getTitle() {
		// An absent title gives an empty string, while content type, format and version give null.
		return mJson.optString("title", "");
	}

	public String getContentType() {
		return mJson.optString("contentType", null);
	}

	public String getFormat() {
		return mJson.optString("format", null);
	}

	public String getVersion() {
		return mJson.optString("version", null);
	}

	public long getSize() {
		return mJson.optLong("size", 0L);
	}

	public static CMPResponseFactory<CMPFile> factory() {
		return json -> new CMPFile(new JSONObject(json));
	}

	public static CMPResponseFactory<List<CMPFile>> listFactory() {
		return json -> {
			JSONArray a = new JSONObject(json).getJSONArray("files");
			List<CMPFile> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				l.add(new CMPFile(a.getJSONObject(i)));
			}
			return l;
		};
	}
}
