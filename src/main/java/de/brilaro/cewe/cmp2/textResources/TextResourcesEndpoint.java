package de.brilaro.cewe.cmp2.textResources;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;

/**
 * The service's "textResources" resource.
 */
public class TextResourcesEndpoint extends APIEndpoint {
	public TextResourcesEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}
}
