// Stands in for the boxed value type of the maker's Go VFS library bindings (de.brilaro.cewe.std):
// holds one value of the library (a string map, a string, a number ...).
package de.brilaro.cewe.std;

public final class Box {

	private final Object mValue;

	public Box(Object value) {
		mValue = value;
	}

	/**
	 * The value as a string map, null if it is none.
	 */
	public StrMap asStrMap() {
		return mValue instanceof StrMap ? (StrMap) mValue : null;
	}
}
