package de.brilaro.cewe.cmp2.exceptions;

/**
 * The cloud refuses the call because the account's session is restricted (e.g. its storage plan
 * expired); the page where the customer can lift the restriction comes with it.
 */
public class SessionRestrictedException extends Exception {

	private final String mRedirectUri;

	public SessionRestrictedException(String message, String redirectUri) {
		super(message);
		mRedirectUri = redirectUri;
	}

	public String getRedirectUri() {
		return mRedirectUri;
	}
}
