/*
 * Holds the template size of each page of a case article, which fromJson parses from a catalogue
 * JSON answer into nested Dimension objects.
 */
package de.brilaro.cewe.wci;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The production data of a case article for a product: per page the size of its template (mm).
 */
public class ProductInfo {

	public static class Dimension {
		public float width;
		public float height;
	}

	public static class TemplateMetadata {
		public Dimension dimension = new Dimension();
	}

	public static class PageInfo {
		public TemplateMetadata templateMetadata = new TemplateMetadata();
	}

	public PageInfo[] pageInfos = new PageInfo[0];

	static ProductInfo fromJson(JSONObject o) throws JSONException {
		ProductInfo info = new ProductInfo();
		JSONArray pages = o.optJSONArray("pageInfos");
		// A missing pageInfos array gives an empty array rather than null, and the loop then never
		// touches pages.
		info.pageInfos = new PageInfo[pages == null ? 0 : pages.length()];
		for (int i = 0; i < info.pageInfos.length; i++) {
			// Every page needs templateMetadata.dimension with a width and a height; if any key is
			// missing, JSONException is thrown.
			JSONObject dim = pages.getJSONObject(i).getJSONObject("templateMetadata").getJSONObject("dimension");
			PageInfo page = new PageInfo();
			page.templateMetadata.dimension.width = (float) dim.getDouble("width");
			page.templateMetadata.dimension.height = (float) dim.getDouble("height");
			info.pageInfos[i] = page;
		}
		return info;
	}
}
