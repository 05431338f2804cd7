/*
 * Fetches the locale list without a session, because request is called with authenticated false,
 * so the list is there before sign-in or registration.
 */
package de.brilaro.cewe.cmp2.account.cmpLocales;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.Method;

import java.util.List;

import std.Err;
import std.Result;

/**
 * The locales an account can be registered with.
 */
public class CMPLocalesEndpoint extends APIEndpoint {
	public CMPLocalesEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public Result<List<CMPLocale>, Err> get() {
		return request(false, Method.GET, new Object[0], null, null, CMPLocale.listFactory());
	}
}
