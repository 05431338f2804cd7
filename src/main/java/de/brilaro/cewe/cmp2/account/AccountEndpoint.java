package de.brilaro.cewe.cmp2.account;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.cmpLocales.CMPLocalesEndpoint;
import de.brilaro.cewe.cmp2.account.session.SessionEndpoint;
import de.brilaro.cewe.cmp2.account.sso.SSOEndpoint;
import de.brilaro.cewe.cmp2.account.user.UserEndpoint;

/**
 * The service's "account" resource: sign-in (session), registration (user), the shop sign-on
 * (sso) and the locales an account can have.
 */
public class AccountEndpoint extends APIEndpoint {
	public final SessionEndpoint session;
	public final UserEndpoint user;
	public final SSOEndpoint sso;
	public final CMPLocalesEndpoint cmpLocales;

	public AccountEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
		session = new SessionEndpoint(api, this, "session");
		user = new UserEndpoint(api, this, "user");
		sso = new SSOEndpoint(api, this, "sso");
		cmpLocales = new CMPLocalesEndpoint(api, this, "cmpLocales");
	}
}
