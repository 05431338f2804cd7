package de.brilaro.cewe.cart;

/**
 * What a payment provider answered: whether the payment went through, its message and the page
 * it ended on.
 */
public class ProviderResponse {

	private final boolean mSuccess;
	private final String mMessage;
	private final String mUrl;

	public ProviderResponse(boolean success, String message, String url) {
		mSuccess = success;
		mMessage = message;
		mUrl = url;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * The page the payment ended on, null when not known.
	 */
	public String getUrl() {
		return mUrl;
	}
}
