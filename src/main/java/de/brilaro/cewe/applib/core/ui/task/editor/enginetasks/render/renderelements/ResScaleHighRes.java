package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The exact scale a high resolution rendering (beyond the pinned buffer) is made for.
 */
public class ResScaleHighRes
{
	private final float mScale;

	public ResScaleHighRes(float scale)
	{
		mScale = scale;
	}

	public float get()
	{
		return mScale;
	}
}
