/*
 * Describes one design category of a product, built from a JSON object. Both the raw JSON text and
 * the product name are kept as serialized attributes. After XML unmarshalling, unmarshalComplete
 * parses that text again and rebuilds every derived field, so the JSON is the only persisted
 * source of the getters' values.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import proguard.annotation.Keep;

@Root(name = "DesignCategory")
public class DesignCategory implements Serializable, UnmarshalledObject {
	int numberOfTemplates;
	int representativeId;
	String name;
	String id;
	String product;
	List<Integer> priceClasses;

	/**
	 * Raw JSON text of the category; the derived fields above are recomputed from it after
	 * unmarshalling.
	 */
	@Attribute
	String mJson;

	@Attribute
	String mProduct;

	int numberOfSubcategories = 0;

	@Keep
	public DesignCategory() {
	}

	public DesignCategory(JSONObject jsonObject, String productName) {
		set(jsonObject, productName);
	}

	public String getProduct() {
		return product;
	}

	public int getNumberOfSubcategories() {
		return numberOfSubcategories;
	}

	public int getRepresentativeId() {
		return representativeId;
	}

	public int getNumberOfTemplates() {
		return numberOfTemplates;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public List<Integer> getPriceClasses() {
		return priceClasses;
	}

	private void set(JSONObject jsonObject, String productName) {
		mJson = jsonObject.toString();
		mProduct = productName;

		this.product = productName;
		this.numberOfTemplates = jsonObject.optInt("numberOfElements");
		this.name = jsonObject.optString("name");
		this.id = jsonObject.optString("id");
		// Only the first representative is used; with an empty array representativeId stays at its
		// default.
		JSONArray representatives = jsonObject.getJSONArray("representatives");
		if (representatives.length() > 0) {
			this.representativeId = representatives.getInt(0);
		}
		// A fresh list on each call, so a missing priceClasses array leaves an empty list, not
		// null.
		this.priceClasses = new ArrayList<Integer>();
		try {
			JSONArray array = jsonObject.getJSONArray("priceClasses");
			for (int i = 0; i < array.length(); i++) {
				this.priceClasses.add(array.getInt(i));
			}
		} catch (JSONException  e) {
			LoggerFactory.getLogger(getClass()).error("No price classes present!");
		}
		try {
			// Counts the entries without reading them; for example, three subCategories give 3.
			JSONArray array = jsonObject.getJSONArray("subCategories");
			for (int i = 0; i < array.length(); i++) {
				this.numberOfSubcategories++;
			}
		} catch (JSONException e) {
			LoggerFactory.getLogger(getClass()).error("No sub categories present!");
		}
	}

	/**
	 * The XML serializer fills only the two attributes, so the JSON is parsed again here to
	 * rebuild the other fields.
	 */
	@Override
	public void unmarshalComplete() {
		set(new JSONObject(new JSONTokener(mJson)), mProduct);
	}
}
