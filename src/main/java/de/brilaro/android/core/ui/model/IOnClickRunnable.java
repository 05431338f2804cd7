package de.brilaro.android.core.ui.model;

import android.content.Context;
import android.view.View;

/**
 * An entry of a menu: shown by its view, it runs its action when clicked.
 */
public interface IOnClickRunnable {
	/** @return a new view showing the entry */
	View createView(Context context);

	/** false: the entry shows disabled and clicks do nothing */
	boolean isEnabled();

	/** Runs the entry's action. */
	void onClick();
}
