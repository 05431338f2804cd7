package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import android.view.MotionEvent;

import com.brilaro.wdg.IMatrix;

/**
 * Turns the touches on the project view into edits and view changes (pan and zoom).
 */
public interface IProjectTouchEngine
{
	/**
	 * Returns true when the event was used.
	 */
	boolean onTouchEvent(MotionEvent event);

	/**
	 * Fits the project into the viewport again.
	 */
	void resetViewMatrix(boolean animate);

	void setListenerViewMatrix(ListenerViewMatrix listener);

	/**
	 * Told when the user starts and ends changing the view and on each change.
	 */
	interface ListenerViewMatrix
	{
		void onViewMatrixStart();

		void onViewMatrixEnd();

		void onViewMatrixChanged(IMatrix mat);
	}
}
