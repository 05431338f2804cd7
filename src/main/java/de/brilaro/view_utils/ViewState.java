package de.brilaro.view_utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

/**
 * The state a view is in for the user, and saving and restoring the instance state of a view
 * hierarchy into a bundle.
 */
public enum ViewState {
	ENABLED,
	DISABLED,
	DISABLED_LOADING;

	private static final String KEY_HIERARCHY = "hierarchy";

	/**
	 * The saved instance state of the view and its children (only those with an id).
	 */
	public static Bundle save(View view) {
		Bundle bundle = new Bundle();
		save(view, bundle);
		return bundle;
	}

	/**
	 * Puts the saved instance state of the view and its children into the bundle.
	 */
	public static void save(View view, Bundle bundle) {
		SparseArray<Parcelable> states = new SparseArray<>();
		view.saveHierarchyState(states);
		bundle.putSparseParcelableArray(KEY_HIERARCHY, states);
	}

	public static void restore(View view, Bundle bundle) {
		if (bundle == null) {
			return;
		}
		SparseArray<Parcelable> states = bundle.getSparseParcelableArray(KEY_HIERARCHY);
		if (states != null) {
			view.restoreHierarchyState(states);
		}
	}
}
