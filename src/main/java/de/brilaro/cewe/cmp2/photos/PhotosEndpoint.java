package de.brilaro.cewe.cmp2.photos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;

/**
 * The service's "photos" resource.
 */
public class PhotosEndpoint extends APIEndpoint {
	public PhotosEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}
}
