package de.brilaro.wacom.ui;

import android.view.View;

/**
 * A surface the user draws on with a finger or a pen; the strokes go into its Drawing.
 */
public interface IDrawingArea {

	/** With smoothing, each finished stroke's points are averaged with their neighbours. */
	void setSmoothAll(boolean smoothAll);

	View getMainView();
}
