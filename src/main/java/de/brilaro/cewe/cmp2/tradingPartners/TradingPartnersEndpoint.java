/*
 * Fetches the list of trading partners with one GET request on this endpoint's own path.
 */
package de.brilaro.cewe.cmp2.tradingPartners;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.Method;

import java.util.List;

import std.Err;
import std.Result;

/**
 * The shops whose sessions can be linked with an account.
 */
public class TradingPartnersEndpoint extends APIEndpoint {
	public TradingPartnersEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public Result<List<CMPTradingPartner>, Err> get() {
		// No extra path segments and no key-value pairs are given, so only this endpoint's path is
		// requested.
		return request(false, Method.GET, new Object[0], null, null, CMPTradingPartner.listFactory());
	}
}
