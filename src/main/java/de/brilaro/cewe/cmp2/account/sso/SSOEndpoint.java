package de.brilaro.cewe.cmp2.account.sso;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.sso.connect.SSOConnectEndpoint;
import de.brilaro.cewe.cmp2.account.sso.session.SSOSessionEndpoint;

/**
 * The sign-on with a shop (XTCI) session: linking it with the account and signing in through it.
 */
public class SSOEndpoint extends APIEndpoint {
	public SSOEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public SSOConnectEndpoint connect(String xtciSession) {
		return new SSOConnectEndpoint(api, this, "connect", xtciSession);
	}

	public SSOSessionEndpoint session(String xtciSession) {
		return new SSOSessionEndpoint(api, this, "session", xtciSession);
	}
}
