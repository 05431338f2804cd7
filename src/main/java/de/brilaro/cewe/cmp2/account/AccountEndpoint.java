package de.brilaro.cewe.cmp2.account;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;

/**
 * The service's "account" resource.
 */
public class AccountEndpoint extends APIEndpoint {
	public AccountEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}
}
