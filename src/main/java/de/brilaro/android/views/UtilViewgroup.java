package de.brilaro.android.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers over view trees.
 */
public final class UtilViewgroup {

	/**
	 * Told about each view of a tree; false stops the walk.
	 */
	public interface Visitor {
		boolean visit(View view);
	}

	private UtilViewgroup() {
	}

	/**
	 * Visits the view and all views below it, depth first, until the visitor says stop; false when
	 * it did.
	 */
	public static boolean visitAll(View root, Visitor visitor) {
		if (!visitor.visit(root)) {
			return false;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (!visitAll(group.getChildAt(i), visitor)) {
					return false;
				}
			}
		}
		return true;
	}
}
