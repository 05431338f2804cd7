package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * The photos of a print collection as the resources of a project: each print's resource, read and
 * replaced through its print.
 */
public class ProjectResourceAccessAdapter implements ProjectResourceAccess {

	private final PrintCollection mCollection;

	public ProjectResourceAccessAdapter(PrintCollection collection) {
		mCollection = collection;
	}

	@Override
	public List<ResourceHolder> getResources() {
		List<ResourceHolder> res = new ArrayList<>();
		for (Print print : mCollection.prints()) {
			res.add(new ResourceHolder() {
				@Override
				public Id getId() {
					return print.resource().get();
				}

				@Override
				public void setId(Id id) {
					print.resource().set(id);
				}
			});
		}
		return res;
	}
}
