// Stands in for the string-keyed map of the maker's Go VFS library bindings (de.brilaro.cewe.std):
// the attributes of an entry (sizes, times, names, nested maps). Missing or mistyped values read as
// null or 0, as the library's getters do.
package de.brilaro.cewe.std;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StrMap {

	private final Map<String, Object> mValues = new LinkedHashMap<>();

	public StrMap put(String key, Object value) {
		mValues.put(key, value);
		return this;
	}

	public boolean has(String key) {
		return mValues.containsKey(key);
	}

	public String string(String key) {
		Object v = mValues.get(key);
		return v instanceof String ? (String) v : null;
	}

	public long int64(String key) {
		Object v = mValues.get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String) {
			try {
				return Long.parseLong((String) v);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public int int32(String key) {
		return (int) int64(key);
	}

	public StrMap strMap(String key) {
		Object v = mValues.get(key);
		return v instanceof StrMap ? (StrMap) v : null;
	}
}
