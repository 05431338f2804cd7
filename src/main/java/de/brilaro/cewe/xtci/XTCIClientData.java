package de.brilaro.cewe.xtci;

import java.util.Locale;

/**
 * Who asks XTCI: the client (app) and its version, the key account (partner), the locale, the
 * shipping group of multi-customer partners and the campaign the app was installed from.
 */
public class XTCIClientData {

	/**
	 * The client id of this app at XTCI.
	 */
	public static final int DEFAULT_CLIENT_ID = 1;

	private final int mClientId;
	private final String mClientVersion;
	private final int mKeyaccountId;
	private final Locale mLocale;
	private final int mMulticustomerShippingGroup;
	private final String mCampaign;

	public XTCIClientData(int clientId, String clientVersion, int keyaccountId, Locale locale, int multicustomerShippingGroup, String campaign) {
		mClientId = clientId;
		mClientVersion = clientVersion;
		mKeyaccountId = keyaccountId;
		mLocale = locale;
		mMulticustomerShippingGroup = multicustomerShippingGroup;
		mCampaign = campaign;
	}

	/**
	 * A client of the given key account, as the test system knows it.
	 */
	public static XTCIClientData createTest(XTCIKeyaccount keyaccount) {
		return new XTCIClientData(DEFAULT_CLIENT_ID, "test", keyaccount.getId(), keyaccount.getLocale(), 0, null);
	}

	public int getClientId() {
		return mClientId;
	}

	public String getClientVersion() {
		return mClientVersion;
	}

	/**
	 * The key account, 0 when none is chosen yet.
	 */
	public int getKeyaccountId() {
		return mKeyaccountId;
	}

	public Locale getLocale() {
		return mLocale;
	}

	public int getMulticustomerShippingGroup() {
		return mMulticustomerShippingGroup;
	}

	/**
	 * The campaign reference, null without one.
	 */
	public String getCampaign() {
		return mCampaign;
	}

	@Override
	public String toString() {
		return "client " + mClientId + " " + mClientVersion + ", keyaccount " + mKeyaccountId + ", " + mLocale;
	}
}
