/*
 * Posts a device name to the sso/session path for one shop session, which SSOEndpoint.session
 * builds, and parses the answer into a CMPSession. The request carries no session, since this call
 * is what creates one.
 */
package de.brilaro.cewe.cmp2.account.sso.session;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;

import std.Err;
import std.Result;

/**
 * Signs in as the account a shop session is linked with.
 */
public class SSOSessionEndpoint extends APIEndpoint {
	public SSOSessionEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public Result<CMPSession, Err> post(CMPXTCILogin login) {
		return request(false, Method.POST, new Object[0], null, HTTPBody.createFromJSON(login.toJson().toString()), CMPSession::new);
	}
}
