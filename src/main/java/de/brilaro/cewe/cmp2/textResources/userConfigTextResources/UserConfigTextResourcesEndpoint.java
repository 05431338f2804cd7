/*
 * Fetches the salutations of a locale with a GET request under this endpoint's path plus
 * "salutations". The locale is passed as a key-value pair, and the body is parsed by the
 * salutation list factory.
 */
package de.brilaro.cewe.cmp2.textResources.userConfigTextResources;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.Method;

import java.util.List;

import std.Err;
import std.Result;

/**
 * The salutations of a locale.
 */
public class UserConfigTextResourcesEndpoint extends APIEndpoint {
	public UserConfigTextResourcesEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public Result<List<CMPTextResourceSalutation>, Err> get(String locale) {
		return request(false, Method.GET, new Object[]{"salutations"}, null, null, CMPTextResourceSalutation.listFactory(), "locale", locale);
	}
}
