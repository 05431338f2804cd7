package de.brilaro.http_utils;

import java.util.Arrays;

/**
 * A request or response header.
 */
public class Header {
	public final String key;
	public final String value;

	public Header(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * A hash of all headers in order; the same for equal header arrays.
	 */
	public static int hashCode(Header[] headers) {
		return headers == null ? 0 : Arrays.hashCode(headers);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Header)) {
			return false;
		}
		Header h = (Header) o;
		return java.util.Objects.equals(key, h.key) && java.util.Objects.equals(value, h.value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(key) * 31 + java.util.Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return key + ": " + value;
	}
}
