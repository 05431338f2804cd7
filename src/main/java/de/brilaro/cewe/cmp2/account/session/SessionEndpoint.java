package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;

import std.Err;
import std.None;
import std.Result;

/**
 * Sign-in and sign-out: posting a login gives a session, deleting ends the current one.
 */
public class SessionEndpoint extends APIEndpoint {
	public SessionEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	/**
	 * Needs no session: this call creates one.
	 */
	public Result<CMPSession, Err> post(CMPLoginWithPassword login) {
		return request(false, Method.POST, new Object[0], null, HTTPBody.createFromJSON(login.toJson().toString()), CMPSession::new);
	}

	/**
	 * The current session, as long as the service still knows it.
	 */
	public Result<CMPSession, Err> get() {
		return call(Method.GET, new Object[0], null, null, CMPSession::new);
	}

	public Result<None, Err> delete() {
		return call(Method.DELETE, new Object[0], null, null, NoneReponseFactory.factory());
	}
}
