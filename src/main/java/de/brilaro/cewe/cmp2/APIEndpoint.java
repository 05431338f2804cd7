package de.brilaro.cewe.cmp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A resource of the service: its path segments below its parent endpoint's path.
 */
public abstract class APIEndpoint {

	protected final API api;
	private final APIEndpoint mParent;
	private final List<String> mPaths;

	protected APIEndpoint(API api, APIEndpoint parent, String... paths) {
		this.api = api;
		mParent = parent;
		mPaths = Arrays.asList(paths);
	}

	/**
	 * The path segments from the service root to this endpoint.
	 */
	public Object[] getFullPath() {
		List<String> all = new ArrayList<>();
		if (mParent != null) {
			for (Object o : mParent.getFullPath()) {
				all.add((String) o);
			}
		}
		all.addAll(mPaths);
		return all.toArray();
	}
}
