/*
 * An immutable value naming the caller of the service: access key, localized client name, version,
 * device name and key account id.
 */
package de.brilaro.cewe.cmp2;

/**
 * Who calls the service: the app's access key, its localized name and version, the device and
 * the key account.
 */
public class Client {

	private final String mApiAccessKey;
	private final String mLocalizedClientName;
	private final CWVersion mVersion;
	private final String mDeviceName;
	private final int mKeyaccountId;

	public Client(String apiAccessKey, String localizedClientName, CWVersion version, String deviceName, int keyaccountId) {
		mApiAccessKey = apiAccessKey;
		mLocalizedClientName = localizedClientName;
		mVersion = version;
		mDeviceName = deviceName;
		mKeyaccountId = keyaccountId;
	}

	/**
	 * Every field is final and the shared CWVersion and strings cannot change, so the copy and the
	 * original stay equal.
	 */
	public Client(Client copy) {
		this(copy.mApiAccessKey, copy.mLocalizedClientName, copy.mVersion, copy.mDeviceName, copy.mKeyaccountId);
	}

	public String getApiAccessKey() {
		return mApiAccessKey;
	}

	public String getLocalizedClientName() {
		return mLocalizedClientName;
	}

	public CWVersion getVersion() {
		return mVersion;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public int getKeyaccountId() {
		return mKeyaccountId;
	}
}
