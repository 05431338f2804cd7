package de.brilaro.android.core.utils;

import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

/**
 * Puts objects with XML annotations into bundles (as their XML text) and reads them back.
 */
public class UtilBundle {

	/**
	 * Fills a bundle step by step.
	 */
	public static class BundleBuilder {
		private final Bundle mBundle;

		/** @param base the bundle to add to, or null for a new one */
		public BundleBuilder(Bundle base) {
			mBundle = base != null ? base : new Bundle();
		}

		public BundleBuilder putString(String key, String value) {
			mBundle.putString(key, value);
			return this;
		}

		public BundleBuilder putBoolean(String key, boolean value) {
			mBundle.putBoolean(key, value);
			return this;
		}

		public BundleBuilder putParcelable(String key, Parcelable value) {
			mBundle.putParcelable(key, value);
			return this;
		}

		public BundleBuilder putBundle(String key, Bundle value) {
			mBundle.putBundle(key, value);
			return this;
		}

		public Bundle getBundle() {
			return mBundle;
		}
	}

	/**
	 * Stores the object's XML under the key.
	 *
	 * @param bundle the bundle to add to, or null for a new one
	 * @return the bundle
	 */
	public static Bundle marshallInto(Bundle bundle, String key, Object object) {
		Bundle b = bundle != null ? bundle : new Bundle();
		try {
			b.putString(key, XMLHelper.transform(new XMLMarshaller().marshal(object)));
		} catch (Exception e) {
			throw new IllegalStateException("cannot marshal " + object.getClass().getName(), e);
		}
		return b;
	}

	/**
	 * Reads the object stored by {@link #marshallInto}; null when the bundle or the key is missing.
	 */
	public static <T> T unmarshallFrom(Bundle bundle, String key, Class<T> type) {
		if (bundle == null || bundle.getString(key) == null) {
			return null;
		}
		try {
			return new XMLUnmarshaller().unmarshal(XMLHelper.load(bundle.getString(key)).getDocumentElement(), type);
		} catch (Exception e) {
			throw new IllegalStateException("cannot unmarshal " + type.getName(), e);
		}
	}

	/**
	 * The bundle's entries as JSON, nested bundles as objects; an absent bundle gives {}.
	 */
	public static JSONObject toJSON(Bundle bundle) {
		JSONObject json = new JSONObject();
		if (bundle == null) {
			return json;
		}
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			try {
				json.put(key, value instanceof Bundle ? toJSON((Bundle) value) : JSONObject.wrap(value));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return json;
	}
}
