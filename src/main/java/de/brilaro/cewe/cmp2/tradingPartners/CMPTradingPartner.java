/*
 * Holds a trading partner's numeric id and name. The list factory builds partners from the body's
 * "tradingPartners" array, keeping array order.
 */
package de.brilaro.cewe.cmp2.tradingPartners;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A shop (key account) whose customers can link their shop session with the service.
 */
public class CMPTradingPartner {

	private final int mId;
	private final String mName;

	public CMPTradingPartner(int id, String name) {
		mId = id;
		mName = name;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public static CMPResponseFactory<List<CMPTradingPartner>> listFactory() {
		return json -> {
			JSONArray a = new JSONObject(json).getJSONArray("tradingPartners");
			List<CMPTradingPartner> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				// The id is read as an int without a default, while an absent name becomes an
				// empty string.
				l.add(new CMPTradingPartner(a.getJSONObject(i).getInt("id"), a.getJSONObject(i).optString("name", "")));
			}
			return l;
		};
	}
}
