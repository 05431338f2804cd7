package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The largest side, in pixels, a pinned buffer of an element may have.
 */
public class MaxResPinned
{
	private final int mMaxPixels;

	public MaxResPinned(int maxPixels)
	{
		mMaxPixels = maxPixels;
	}

	public int get()
	{
		return mMaxPixels;
	}
}
