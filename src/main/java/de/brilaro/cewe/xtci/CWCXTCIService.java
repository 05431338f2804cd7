/*
 * Exposes the XTCI settings as typed entries of a delegated configuration and turns them into
 * client and server descriptions. The constructor runs init once the delegate is set, and
 * getDeclaredFields supplies each key with its default value, type and description. The setters
 * write single entries; getXTCIClientData and getXTCIServerData read every relevant entry again on
 * each call, so XTCIService, which asks its suppliers at each connect, sees changes only after it
 * reconnects.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWConfigAbstraction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The XTCI part of the configuration: the server, the client, the partner (key account), language
 * and country, and the campaign.
 */
public class CWCXTCIService extends AbsCWConfigAbstraction {

	public static final String XTCI_SERVER_URL = "XTCI_SERVER_URL";
	public static final String XTCI_SERVER_MODE = "XTCI_SERVER_MODE";
	public static final String XTCI_CLIENT_ID = "XTCI_CLIENT_ID";
	public static final String XTCI_CLIENT_VERSION = "XTCI_CLIENT_VERSION";
	public static final String XTCI_KEYACCOUNT_ID = "XTCI_KEYACCOUNT_ID";
	public static final String XTCI_LANGUAGE = "XTCI_LANGUAGE";
	public static final String XTCI_COUNTRY = "XTCI_COUNTRY";
	public static final String XTCI_MC_SHIPPING_GROUP = "XTCI_MC_SHIPPING_GROUP";
	public static final String XTCI_CLIENT_STAT_CAMPAIGN = "XTCI_CLIENT_STAT_CAMPAIGN";

	/**
	 * The live system's URL.
	 */
	public static final String LIVE_URL = "https://xtci.example/xtci";

	public CWCXTCIService(CWConfigAbstraction delegate) {
		super(delegate);
		init();
	}

	@Override
	protected Field[] getDeclaredFields() {
		// The server URL, mode, client id and shipping group have defaults; version, key account,
		// language, country and campaign start unset (null).
		return new Field[]{
				new Field(XTCI_SERVER_URL, LIVE_URL, String.class, "The URL of the XTCI server."),
				new Field(XTCI_SERVER_MODE, XTCIServerData.Mode.LIVE.name(), String.class, "Which XTCI system the URL is: LIVE, TEST, DEV or TXTCI."),
				new Field(XTCI_CLIENT_ID, Integer.toString(XTCIClientData.DEFAULT_CLIENT_ID), int.class, "The client id of the app at XTCI."),
				new Field(XTCI_CLIENT_VERSION, null, String.class, "The version of the app as XTCI is told."),
				new Field(XTCI_KEYACCOUNT_ID, null, int.class, "The chosen partner (key account); unset before the setup."),
				new Field(XTCI_LANGUAGE, null, String.class, "The language of the chosen country."),
				new Field(XTCI_COUNTRY, null, String.class, "The chosen country (ISO code)."),
				new Field(XTCI_MC_SHIPPING_GROUP, "0", int.class, "The shipping group of multi-customer partners."),
				new Field(XTCI_CLIENT_STAT_CAMPAIGN, null, String.class, "The campaign reference the app came with.")
		};
	}

	@Override
	public String getAbstractionName() {
		return "xtci";
	}

	/**
	 * The chosen partner, null before one is chosen.
	 */
	public Integer getKeyaccount() {
		return getEntry(XTCI_KEYACCOUNT_ID).getInteger();
	}

	public void setKeyaccount(int keyaccount) {
		// A session already open keeps the old key account; the new one is only sent when
		// XTCIService connects again, e.g. after CWMXTCIService.updateXTCIClientData.
		getEntry(XTCI_KEYACCOUNT_ID).setInteger(keyaccount);
	}

	public void setLanguage(String language) {
		getEntry(XTCI_LANGUAGE).setString(language);
	}

	public void setCountry(String country) {
		getEntry(XTCI_COUNTRY).setString(country);
	}

	public void setMulticustomerShippingGroup(int shippingGroup) {
		getEntry(XTCI_MC_SHIPPING_GROUP).setInteger(shippingGroup);
	}

	public void setClientVersion(String version) {
		getEntry(XTCI_CLIENT_VERSION).setString(version);
	}

	/**
	 * The client as configured; without a chosen language or country those of the device are used.
	 */
	public XTCIClientData getXTCIClientData() {
		// Language and country fall back separately: with only country "AT" stored on a device in
		// de_DE, the locale becomes de_AT.
		Locale device = Locale.getDefault();
		String language = getEntry(XTCI_LANGUAGE).getString(device.getLanguage());
		String country = getEntry(XTCI_COUNTRY).getString(device.getCountry());
		// Unset values map to placeholders here: key account 0 means none chosen, version becomes
		// "", and the campaign stays null.
		return new XTCIClientData(
				getEntry(XTCI_CLIENT_ID).getInteger(XTCIClientData.DEFAULT_CLIENT_ID),
				getEntry(XTCI_CLIENT_VERSION).getString(""),
				getEntry(XTCI_KEYACCOUNT_ID).getInteger(0),
				new Locale(language, country),
				getEntry(XTCI_MC_SHIPPING_GROUP).getInteger(0),
				getEntry(XTCI_CLIENT_STAT_CAMPAIGN).getString(null));
	}

	/**
	 * The configured server.
	 *
	 * @throws IllegalStateException if the URL or mode is not valid
	 */
	public XTCIServerData getXTCIServerData() {
		try {
			// Mode.valueOf is case-sensitive, so a stored mode of "live" throws
			// IllegalArgumentException, which the catch below handles.
			return new XTCIServerData(new URL(getEntry(XTCI_SERVER_URL).getString(LIVE_URL)),
					XTCIServerData.Mode.valueOf(getEntry(XTCI_SERVER_MODE).getString(XTCIServerData.Mode.LIVE.name())));
		} catch (MalformedURLException | IllegalArgumentException e) {
			// A malformed URL and an unknown mode both surface as this one unchecked exception,
			// with the original kept as cause.
			throw new IllegalStateException("bad XTCI server setting", e);
		}
	}
}
