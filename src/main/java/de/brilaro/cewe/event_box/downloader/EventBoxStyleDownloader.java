package de.brilaro.cewe.event_box.downloader;

import de.brilaro.http_utils.Header;
import de.brilaro.http_utils.SimpleHttp;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the designs of an event box category at the design portal.
 */
public class EventBoxStyleDownloader {

	/**
	 * A design offered for an event box; a design element made only of an id stands for a design
	 * bundled with the app.
	 */
	public static class DesignElement {
		public String designElementId;
		public String productionId;
		public String name;
		/** Set by the portal only for a design it offers for testing. */
		public String status;

		public boolean isTestDesign() {
			return status != null;
		}
	}

	/**
	 * Asks the portal at url for the designs of the category for the product, as the client
	 * (id, version, language, key account) that asks.
	 */
	public static DesignElement[] listDesigns(String url, String category, int clientId, String version, String language, int keyaccount, String product)
			throws IOException, SimpleHttp.UnexpectedResponse {
		String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		String request = base + "/categories/" + enc(category) + "/designs?productOrderTxt=" + enc(product)
				+ "&clientId=" + clientId + "&clientVersion=" + enc(version) + "&language=" + enc(language) + "&keyaccount=" + keyaccount;
		try {
			JSONArray designs = SimpleHttp.getJsonArray(request, 0, new Header("Accept", "application/json"));
			DesignElement[] res = new DesignElement[designs.length()];
			for (int i = 0; i < res.length; i++) {
				JSONObject d = designs.getJSONObject(i);
				res[i] = new DesignElement();
				res[i].designElementId = d.getString("designElementId");
				res[i].productionId = d.optString("productionId", null);
				res[i].name = d.optString("name", null);
				res[i].status = d.optString("status", null);
			}
			return res;
		} catch (JSONException e) {
			throw new IOException(request, e);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}
}
