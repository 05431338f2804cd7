package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import com.brilaro.wdg.ICanvas;

import de.brilaro.core.lang.ProgressCallback;

/**
 * Draws the preview of the whole product (the teaser a project is listed with) into a canvas of the
 * given size.
 */
public interface IProductPreviewEngine {

	void render(ICanvas canvas, int width, int height);

	/**
	 * As render, telling the progress (0..1) to the callback, which may be null.
	 */
	void render(ICanvas canvas, int width, int height, ProgressCallback<Float> callback);

	void destroy();
}
