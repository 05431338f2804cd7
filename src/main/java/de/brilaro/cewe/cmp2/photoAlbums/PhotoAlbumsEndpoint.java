/*
 * Endpoint for the service's photo albums; it only passes api, parent and path segments to
 * APIEndpoint.
 */
package de.brilaro.cewe.cmp2.photoAlbums;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;

/**
 * The service's "photoAlbums" resource.
 */
public class PhotoAlbumsEndpoint extends APIEndpoint {
	public PhotoAlbumsEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}
}
