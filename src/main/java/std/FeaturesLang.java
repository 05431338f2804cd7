package std;

/**
 * Feature switches of the std library.
 */
public enum FeaturesLang implements Features.Feature {
	/**
	 * every Result captures the stack of its creation
	 */
	AssertResultErrConsumption,
	/**
	 * checks of synchronization annotations
	 */
	SyncAnnotations,
	/**
	 * debug output
	 */
	Debug;

	public boolean isActive() {
		return Features.isActive(this);
	}
}
