package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The element a content moves away from while two contents are swapped: where and how it is shown
 * (in world units), so the new content can be animated from there.
 */
public interface ISwapElement
{
	float getSwapAlpha();

	float getSwapLeft();

	float getSwapTop();

	float getSwapWidth();

	float getSwapHeight();

	float getSwapRotation();

	/**
	 * What holds the content (e.g. its render buffer).
	 */
	Object getSwapHolder();

	boolean isSwapPlaceholderEnabled();

	/**
	 * The matrix of the content inside its area (9 values), null for none.
	 */
	float[] getInnerMatrix();
}
