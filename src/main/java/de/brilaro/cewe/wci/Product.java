package de.brilaro.cewe.wci;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A case product of the catalogue for one device: its article, the device's model and vendor,
 * and the variants (case types) it is made in.
 */
public class Product {

	/**
	 * One variant of a product; its productCode names it in the catalogue.
	 */
	public static class Variant implements java.io.Serializable {
		public String productCode;
		public String variant;
		public String version;

		public String getProductCode() {
			return productCode;
		}

		public void setProductCode(String productCode) {
			this.productCode = productCode;
		}

		public String getVariant() {
			return variant;
		}

		public void setVariant(String variant) {
			this.variant = variant;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		static Variant fromJson(JSONObject o) throws JSONException {
			Variant v = new Variant();
			v.productCode = o.optString("productCode");
			v.variant = o.optString("variant");
			v.version = o.optString("version");
			return v;
		}
	}

	private int productId;
	private String model;
	private String vendor;
	private List<Variant> variants = new ArrayList<>();

	public int getProductId() {
		return productId;
	}

	public String getModel() {
		return model;
	}

	public String getVendor() {
		return vendor;
	}

	public List<Variant> getVariants() {
		return variants;
	}

	static Product fromJson(JSONObject o) throws JSONException {
		Product p = new Product();
		p.productId = o.optInt("productId");
		p.model = o.optString("model");
		p.vendor = o.optString("vendor");
		JSONArray vs = o.optJSONArray("variants");
		for (int i = 0; vs != null && i < vs.length(); i++) {
			p.variants.add(Variant.fromJson(vs.getJSONObject(i)));
		}
		return p;
	}
}
