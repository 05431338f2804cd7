package de.brilaro.cewe.cmp2.textResources.formattedTexts;

import de.brilaro.core.json.JSONObject;

/**
 * A text of the service in one locale.
 */
public class CMPFormattedText {

	private final JSONObject mJson;

	public CMPFormattedText(String json) {
		mJson = new JSONObject(json);
	}

	public String getLocale() {
		return mJson.optString("locale", null);
	}

	public String getText() {
		return mJson.optString("text", "");
	}
}
