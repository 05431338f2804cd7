/*
 * Holds the salutations offered for a locale. The list factory builds them from the body's
 * "salutations" array in array order, taking each entry's key and text.
 */
package de.brilaro.cewe.cmp2.textResources.userConfigTextResources;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A salutation an account can choose: its key (sent on registration) and its text in the locale.
 */
public class CMPTextResourceSalutation {

	private final String mKey;
	private final String mText;

	public CMPTextResourceSalutation(String key, String text) {
		mKey = key;
		mText = text;
	}

	public String getKey() {
		return mKey;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Returns only the text, so showing a salutation shows its text in the locale, never its key.
	 */
	@Override
	public String toString() {
		return mText;
	}

	public static CMPResponseFactory<List<CMPTextResourceSalutation>> listFactory() {
		return json -> {
			JSONArray a = new JSONObject(json).getJSONArray("salutations");
			List<CMPTextResourceSalutation> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				// Key and text are both read with getString without a default, unlike the optional
				// fields elsewhere.
				l.add(new CMPTextResourceSalutation(a.getJSONObject(i).getString("key"), a.getJSONObject(i).getString("text")));
			}
			return l;
		};
	}
}
