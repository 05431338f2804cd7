package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps a state of the children of a ModView (pressed, selected, picked ...): it sets a child's
 * state again whenever the child is bound to an item, may take touch events first, and clears its
 * states on request.
 */
public interface ChildrenStateHandler {

	void clearAllStates();

	/**
	 * Sets the state of a child that was just bound (or bound again) to its item.
	 */
	void restoreState(View v);

	/**
	 * Sees each touch event of the list first; true consumes it.
	 */
	boolean onTouchEvent(MotionEvent me);

	boolean isAllowedToClearAllStates();

	void destroy();
}
