/*
 * Endpoint for the service's photo events; it only passes api, parent and path segments to
 * APIEndpoint.
 */
package de.brilaro.cewe.cmp2.photoEvents;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;

/**
 * The service's "photoEvents" resource.
 */
public class PhotoEventsEndpoint extends APIEndpoint {
	public PhotoEventsEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}
}
