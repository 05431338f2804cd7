package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * A resolution scale pinned to a power of two at or above the one asked for, so that a buffer
 * made for it serves the zoom steps around it.
 */
public class ResScalePinned
{
	private final float mScale;

	public ResScalePinned(float scale)
	{
		float s = 1f / 64;
		while (s < scale && s < 64)
		{
			s *= 2;
		}
		mScale = s;
	}

	public float get()
	{
		return mScale;
	}
}
