package std;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global feature switches. Each switch is a constant of an enum implementing Feature; all are
 * off until set active.
 */
public final class Features {
	public interface Feature {
	}

	private static final Set<Feature> sActive = ConcurrentHashMap.newKeySet();

	private Features() {
	}

	public static void setActive(Feature feature, boolean active) {
		if (active) sActive.add(feature);
		else sActive.remove(feature);
	}

	public static boolean isActive(Feature feature) {
		return sActive.contains(feature);
	}
}
