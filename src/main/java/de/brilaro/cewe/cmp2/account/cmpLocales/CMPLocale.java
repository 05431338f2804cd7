/*
 * A value type for one selectable locale, plus listFactory, which turns the "locales" array of a
 * response into a list of them in array order.
 */
package de.brilaro.cewe.cmp2.account.cmpLocales;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A locale an account can have (e.g. "de_DE") with its display name.
 */
public class CMPLocale {

	private final String mLocale;
	private final String mName;

	public CMPLocale(String locale, String name) {
		mLocale = locale;
		mName = name;
	}

	public String getLocale() {
		return mLocale;
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and the hash use only the locale code, so two entries with the same code but
		// different names count as one in sets and maps.
		return o instanceof CMPLocale && ((CMPLocale) o).mLocale.equals(mLocale);
	}

	@Override
	public int hashCode() {
		return mLocale.hashCode();
	}

	@Override
	public String toString() {
		return mLocale;
	}

	public static CMPResponseFactory<List<CMPLocale>> listFactory() {
		return json -> {
			JSONArray a = new JSONObject(json).getJSONArray("locales");
			List<CMPLocale> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				// A missing "name" falls back to the locale code, so the entry still has a display
				// name.
				l.add(new CMPLocale(o.getString("locale"), o.optString("name", o.getString("locale"))));
			}
			return l;
		};
	}
}
