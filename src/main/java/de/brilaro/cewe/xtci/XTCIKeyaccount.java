package de.brilaro.cewe.xtci;

import java.util.Locale;

/**
 * Key accounts the app knows by itself.
 */
public enum XTCIKeyaccount {
	/**
	 * The German multi-customer account.
	 */
	DE_MC(1, Locale.GERMANY);

	private final int mId;
	private final Locale mLocale;

	XTCIKeyaccount(int id, Locale locale) {
		mId = id;
		mLocale = locale;
	}

	public int getId() {
		return mId;
	}

	public Locale getLocale() {
		return mLocale;
	}
}
