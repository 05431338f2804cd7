package de.brilaro.cewe.cmp2.tradingPartners;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;

/**
 * The service's "tradingPartners" resource.
 */
public class TradingPartnersEndpoint extends APIEndpoint {
	public TradingPartnersEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}
}
