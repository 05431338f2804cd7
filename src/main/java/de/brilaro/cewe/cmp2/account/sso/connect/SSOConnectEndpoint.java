package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.httpclient.Method;

import std.Err;
import std.None;
import std.Result;

/**
 * One shop session's link: get asks whether it is linked (with the signed-in account when
 * authenticated, else with any), put links it with the signed-in account.
 */
public class SSOConnectEndpoint extends APIEndpoint {
	public SSOConnectEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public Result<CMPSSOConnected, Err> get(boolean authenticated) {
		return request(authenticated, Method.GET, new Object[0], null, null, CMPSSOConnected::new);
	}

	public Result<None, Err> put() {
		return call(Method.PUT, new Object[0], null, null, NoneReponseFactory.factory());
	}
}
