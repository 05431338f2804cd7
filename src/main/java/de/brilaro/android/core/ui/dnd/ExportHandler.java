package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the data of a drag that starts at a view.
 */
public interface ExportHandler
{
	/**
	 * The data under the touch, null when nothing there can be dragged.
	 */
	Transferable createTransferable(View source, MotionEvent event);

	/**
	 * The picture shown under the finger, null for none.
	 */
	DnDAbleView createDragView(Transferable data);

	/**
	 * The drag ended; dropped tells whether a target took the data.
	 */
	void exportDone(View source, Transferable data, boolean dropped);
}
