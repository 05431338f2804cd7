package de.brilaro.cewe.wdyppm.v1;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * A project model that names the resources (images, videos) it uses.
 */
public interface ProjectResourceAccess {

	/**
	 * One use of a resource; setting the id relinks that use.
	 */
	interface ResourceHolder {

		Id getId();

		void setId(Id id);
	}

	List<ResourceHolder> getResources();
}
