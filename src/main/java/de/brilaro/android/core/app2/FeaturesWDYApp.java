package de.brilaro.android.core.app2;

import std.Features;

/**
 * Switches of the app base classes.
 */
public enum FeaturesWDYApp implements Features.Feature {
	/**
	 * A {@link WDYActivity} created again from a saved instance state starts with an empty fragment
	 * manager instead of restoring the saved fragments.
	 */
	ClearFragmentManagerOnSavedInstance
}
