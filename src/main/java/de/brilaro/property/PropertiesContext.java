package de.brilaro.property;

/**
 * What a {@link Predicate} is checked in: the properties object at the root of the check.
 */
public class PropertiesContext {

	private final Object mRoot;

	public PropertiesContext(Object root) {
		mRoot = root;
	}

	public Object getRoot() {
		return mRoot;
	}
}
