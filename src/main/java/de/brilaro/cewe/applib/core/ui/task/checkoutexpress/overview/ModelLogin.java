package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

/**
 * Who is logged in at XTCI for the checkout; the login is null while nobody is.
 */
public class ModelLogin {
	private final String mLogin;

	public ModelLogin(String login) {
		mLogin = login;
	}

	public String getLogin() {
		return mLogin;
	}

	public boolean isLoggedIn() {
		return mLogin != null;
	}
}
