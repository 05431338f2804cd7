package de.brilaro.cewe.resources;

import de.brilaro.core.i18n.CountryCode;

import java.util.Locale;

/**
 * Names of countries in a language.
 */
public class TranslationProvider {

	/**
	 * The country's name in the display locale's language.
	 */
	public String translate(CountryCode country, Locale displayLocale) {
		return new Locale("", country.getAlpha2()).getDisplayCountry(displayLocale);
	}

	/**
	 * The country's name in its own language (the locale's language, spoken there).
	 */
	public String translateToNative(CountryCode country, Locale nativeLocale) {
		return new Locale(nativeLocale.getLanguage(), country.getAlpha2()).getDisplayCountry(nativeLocale);
	}
}
