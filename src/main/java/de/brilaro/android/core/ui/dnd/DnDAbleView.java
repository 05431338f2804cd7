package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;

/**
 * A view that can be dragged: the DnD layer draws it under the finger while it is dragged.
 */
public interface DnDAbleView
{
	boolean isDragable();

	/**
	 * Draws the dragged picture, with its top left at the canvas origin.
	 */
	void drawDnD(Canvas canvas);

	int getDnDWidth();

	int getDnDHeight();

	/**
	 * The view itself is hidden while its picture is dragged.
	 */
	void setDraggingVisible(boolean visible);
}
