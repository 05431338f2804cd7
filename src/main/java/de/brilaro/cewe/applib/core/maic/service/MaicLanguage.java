package de.brilaro.cewe.applib.core.maic.service;

import java.util.Locale;

import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage;
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguageKt;

/**
 * The language maic names events in: the device's language where the geocoder knows it,
 * otherwise the geocoder's default.
 */
public class MaicLanguage {
	public static ReverseGeocoderLanguage getLocale() {
		String language = Locale.getDefault().getLanguage();
		for (ReverseGeocoderLanguage l : ReverseGeocoderLanguage.values()) {
			if (l.getShortCode().equals(language)) {
				return l;
			}
		}
		return ReverseGeocoderLanguageKt.getDEFAULT_LANGUAGE_CODE();
	}
}
