package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.render.model.RObject;

import std.datasource.DataSourcePool;

/**
 * A render element whose content is made into a bitmap (pinned to a power of two scale, shared
 * through the pinned cache); where that is too coarse for the view, a high resolution bitmap for
 * the exact scale takes its place.
 */
public abstract class AbsRenderElementPinned<T extends RObject> extends AbsRenderElement<T>
{
	private final ImageCache mPinnedCache;
	protected IBitmap mPinnedBmp;
	protected float mCurrentScale;

	protected AbsRenderElementPinned(IGraphics graphics, ImageCache imageCache, T object, ImageCache pinnedCache, DataSourcePool dsp)
	{
		super(graphics, imageCache, object, dsp);
		mPinnedCache = pinnedCache;
	}

	/**
	 * Draws the content into the bitmap, the object's units scaled by scale into pixels.
	 */
	protected abstract void renderPinned(IBitmap bmp, float scale) throws Exception;

	/**
	 * Draws the content onto the canvas at the exact scale.
	 */
	protected abstract void renderHighResSpecific(ICanvas canvas, ResScaleHighRes resScale) throws Exception;

	/**
	 * Whether the pinned bitmap is too coarse at the scale.
	 */
	protected abstract boolean isHighResNeededSpecific(ResScaleHighRes resScale);

	@Override
	protected void doPrepare(ResScalePinned reqResPinned, boolean recycleMode) throws Exception
	{
		super.doPrepare(reqResPinned, recycleMode);
		float scale = reqResPinned.get();
		Integer key = getPrepareKey(recycleMode, scale);
		IBitmap bmp = mPinnedCache.get(key);
		if (bmp == null)
		{
			bmp = mGraphics.createBitmap(Math.max(1, round(getObject().getWidth() * scale)), Math.max(1, round(getObject().getHeight() * scale)));
			renderPinned(bmp, scale);
			mPinnedCache.put(key, bmp);
		}
		mPinnedBmp = bmp;
		mCurrentScale = scale;
	}

	@Override
	public boolean isHighResNeeded(float scale)
	{
		return isForceHighRes() || isHighResNeededSpecific(new ResScaleHighRes(scale));
	}

	@Override
	public boolean isHighResReady(float scale)
	{
		return mPinnedBmp != null && mCurrentScale == scale;
	}

	@Override
	public void renderHighRes(float scale) throws Exception
	{
		lockPreparation();
		try
		{
			IBitmap bmp = mGraphics.createBitmap(Math.max(1, round(getObject().getWidth() * scale)), Math.max(1, round(getObject().getHeight() * scale)));
			renderHighResSpecific(mGraphics.createCanvas(bmp), new ResScaleHighRes(scale));
			mPinnedBmp = bmp;
			mCurrentScale = scale;
		}
		finally
		{
			unlockPreparation();
		}
	}

	@Override
	protected void doDestroy()
	{
		super.doDestroy();
		mPinnedBmp = null;
	}
}
