package de.brilaro.cewe.wci;

import de.brilaro.http_utils.HttpResponse;
import de.brilaro.http_utils.SimpleHttp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Client of the case catalogue: the devices cases are made for, the case products of a device,
 * a variant's layout and its template files (SVG mask, PNG device image).
 */
public class WCI {

	/**
	 * Catalogue answers are kept this long in the http cache.
	 */
	private static final long MAX_AGE = 60L * 60L * 1000L;

	private final String mBaseUrl;

	public WCI(String baseUrl) {
		mBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	/**
	 * The marketing names of the devices whose name contains the query, all of them for null.
	 */
	public String[] getDeviceNames(String query) throws IOException, SimpleHttp.UnexpectedResponse {
		String url = mBaseUrl + "/devices" + (query == null ? "" : "?query=" + enc(query));
		try {
			JSONArray names = SimpleHttp.getJsonArray(url, MAX_AGE);
			String[] ret = new String[names.length()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = names.getString(i);
			}
			return ret;
		} catch (JSONException e) {
			throw new IOException(url, e);
		}
	}

	public List<Product> getProducts(String deviceMarketingName) throws IOException, SimpleHttp.UnexpectedResponse {
		try {
			JSONArray products = SimpleHttp.getJsonArray(mBaseUrl + "/products?device=" + enc(deviceMarketingName), MAX_AGE);
			List<Product> ret = new ArrayList<>();
			for (int i = 0; i < products.length(); i++) {
				ret.add(Product.fromJson(products.getJSONObject(i)));
			}
			return ret;
		} catch (JSONException e) {
			throw new IOException(deviceMarketingName, e);
		}
	}

	public ProductInfo getProductInfo(int articleId, String productCode, int keyaccountId) throws IOException, SimpleHttp.UnexpectedResponse {
		try {
			return ProductInfo.fromJson(SimpleHttp.getJsonObject(mBaseUrl + "/products/" + enc(productCode) + "/info?articleId=" + articleId
					+ "&keyaccountId=" + keyaccountId, MAX_AGE));
		} catch (JSONException e) {
			throw new IOException(productCode, e);
		}
	}

	public VariantData getProductVariantData(String productCode) throws IOException, SimpleHttp.UnexpectedResponse {
		try {
			return VariantData.fromJson(SimpleHttp.getJsonObject(mBaseUrl + "/products/" + enc(productCode) + "/variantdata", MAX_AGE));
		} catch (JSONException e) {
			throw new IOException(productCode, e);
		}
	}

	/**
	 * The url of a template file of the variant, by its type ("svg", "png").
	 */
	public String getProductDataUrl(String productCode, String type) {
		return mBaseUrl + "/products/" + enc(productCode) + "/data." + type;
	}

	public InputStream getProductSVG(String productCode) throws IOException, SimpleHttp.UnexpectedResponse {
		return getData(getProductDataUrl(productCode, "svg"));
	}

	public InputStream getProductPNG(String productCode) throws IOException, SimpleHttp.UnexpectedResponse {
		return getData(getProductDataUrl(productCode, "png"));
	}

	private static InputStream getData(String url) throws IOException, SimpleHttp.UnexpectedResponse {
		HttpResponse r = SimpleHttp.getResponse(url, MAX_AGE, null);
		if (r.code != 200) {
			throw new SimpleHttp.UnexpectedResponse(url, r);
		}
		return new ByteArrayInputStream(r.content);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
