package de.brilaro.cewe.xtci;

import android.net.Uri;

/**
 * A campaign reference: the text a partner's link or the install referrer carries, naming the
 * partner's key account as its first all-digit part (parts are separated by '_' or '-'), e.g.
 * "21017_spring" or "coop-21017".
 */
public class CREF {

	private static final String REFERRER_TERM = "utm_term";

	private final String mValue;
	private final int mKeyaccount;

	private CREF(String value, int keyaccount) {
		mValue = value;
		mKeyaccount = keyaccount;
	}

	/**
	 * Parses a reference, or an install referrer query carrying it as its utm_term.
	 *
	 * @throws IllegalArgumentException if the text names no key account
	 */
	public static CREF fromString(String s) {
		if (s == null) {
			throw new IllegalArgumentException("no cref");
		}
		String value = s.trim();
		if (value.contains(REFERRER_TERM + "=")) {
			value = Uri.parse("?" + value.substring(value.indexOf('?') + 1)).getQueryParameter(REFERRER_TERM);
			if (value == null) {
				throw new IllegalArgumentException("no cref in " + s);
			}
		}
		for (String part : value.split("[_-]")) {
			if (!part.isEmpty() && part.chars().allMatch(Character::isDigit)) {
				try {
					return new CREF(value, Integer.parseInt(part));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("keyaccount out of range in " + s, e);
				}
			}
		}
		throw new IllegalArgumentException("no keyaccount in cref " + s);
	}

	public Integer getKeyaccount() {
		return mKeyaccount;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CREF && mValue.equals(((CREF) o).mValue);
	}

	@Override
	public int hashCode() {
		return mValue.hashCode();
	}

	/**
	 * The reference as it was given (without a referrer query around it); parses back to an equal
	 * CREF.
	 */
	@Override
	public String toString() {
		return mValue;
	}
}
