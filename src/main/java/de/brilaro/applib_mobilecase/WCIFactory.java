package de.brilaro.applib_mobilecase;

import android.content.Context;

import de.brilaro.cewe.wci.WCI;

/**
 * Creates the client of the case catalogue; its address is the setting "de.brilaro.cewe.wci.url".
 */
public class WCIFactory {

	public static final String WCI_URL_PROPERTY = "de.brilaro.cewe.wci.url";

	public static WCI createWCI(Context context) {
		String url = System.getProperty(WCI_URL_PROPERTY);
		if (url == null || url.isEmpty()) {
			throw new IllegalStateException("no case catalogue configured (" + WCI_URL_PROPERTY + ")");
		}
		return new WCI(url);
	}
}
