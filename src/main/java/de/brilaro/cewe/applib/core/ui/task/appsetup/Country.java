package de.brilaro.cewe.applib.core.ui.task.appsetup;

import java.util.Locale;

/**
 * A country offered in the country choice: the locale of its keyaccount entry (language and
 * country) and the name shown for it.
 */
public class Country {
	private Locale mLocale;
	private String mName;

	public Locale getLocale() {
		return mLocale;
	}

	public void setLocale(Locale locale) {
		mLocale = locale;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName != null ? mName : String.valueOf(mLocale);
	}
}
