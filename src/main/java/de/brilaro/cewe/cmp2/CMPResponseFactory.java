package de.brilaro.cewe.cmp2;

import de.brilaro.core.json.JSONException;

/**
 * Builds the object a response body (JSON text) describes.
 */
public interface CMPResponseFactory<T> {
	T instance(String json) throws JSONException;
}
