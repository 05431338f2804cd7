/*
 * An endpoint node with no requests of its own; it only passes its path to the base class.
 */
package de.brilaro.cewe.cmp2.system;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;

/**
 * The service's "system" resource.
 */
public class SystemEndpoint extends APIEndpoint {
	public SystemEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}
}
