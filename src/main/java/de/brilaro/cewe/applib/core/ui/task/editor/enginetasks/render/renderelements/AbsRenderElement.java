package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;

import de.brilaro.cewe.ppm.PPMRObject;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.io.IOException;
import java.util.Objects;

import std.concurrent.TransferableLock;
import std.datasource.DataSourcePool;

/**
 * The common part of the editor's render elements: the object (an area) and where it is shown
 * (animated towards its place when enabled), the preparation of its content for a scale (once per
 * prepare key, under the preparation lock), its states (error, warning, placeholders, visibility)
 * and the swap of its content with another element. Subclasses draw the content (renderClipped)
 * and make it (doPrepare).
 */
public abstract class AbsRenderElement<T extends RObject> implements IRenderElement
{
	private static final int COLOR_ERROR = 0x60FF0000;
	private static final int COLOR_WARNING = 0x60FFA000;
	private static final int COLOR_EMPTY_BORDER = 0xFF9E9E9E;

	protected final IGraphics mGraphics;
	protected final ImageCache mImageCache;
	protected final DataSourcePool mDsp;
	protected final TransferableLock mPrepMLock = new TransferableLock();
	private final TransferableLock mPrepLock = new TransferableLock();
	private final RenderElementAnimation mAnimation = new RenderElementAnimation();

	private T mObject;
	private Integer mPrepareKey;
	private float mPreparedScale;
	private volatile boolean mPreparing;
	private volatile boolean mDestroying;
	private volatile boolean mDestroyed;
	private int mRenderOrder;
	private Throwable mError;
	private boolean mWarning;
	private boolean mForceDrawEmptyPlaceholder;
	private boolean mDrawEmptyPlaceholders = true;
	private boolean mDrawEmptyBorders = true;
	private boolean mForceDrawLoadingPlaceholder;
	private boolean mVisible = true;
	private boolean mForceHighRes;
	private boolean mAnimationsEnabled;
	private boolean mContentSetAnim = true;
	private boolean mContentRemAnim = true;
	private boolean mCreateAnim;
	private boolean mDestroyAnim;
	private float mAlphaContent;
	private boolean mExpensiveEffectsEnabled = true;
	private BorderSettings mBorderSettingsPreview;
	private DrawOnTopMode mDrawOnTop = DrawOnTopMode.NONE;
	protected ISwapElement mSwapRenderElement;
	private UtilWDYPPM.Orientation mProjectOrientation = UtilWDYPPM.Orientation.DEFAULT;

	protected AbsRenderElement(IGraphics graphics, ImageCache imageCache, T object, DataSourcePool dsp)
	{
		mGraphics = graphics;
		mImageCache = imageCache;
		mObject = object;
		mDsp = dsp;
		resetAnimations();
	}

	public static int round(float value)
	{
		return Math.round(value);
	}

	public T getObject()
	{
		return mObject;
	}

	/**
	 * The element shows a new version of its object; its content is made again when next prepared.
	 */
	public void updateRenderObject(T newRenderObject)
	{
		boolean contentChanged = getRenderKey() != keyOf(newRenderObject);
		mObject = newRenderObject;
		if (contentChanged)
		{
			mPrepareKey = null;
			// a new content fades in, a removed one fades out, where enabled
			if (mAnimationsEnabled && (isEmpty() ? mContentRemAnim : mContentSetAnim))
			{
				mAlphaContent = 255;
			}
		}
	}

	private int keyOf(T object)
	{
		T old = mObject;
		mObject = object;
		try
		{
			return getRenderKey();
		}
		finally
		{
			mObject = old;
		}
	}

	private Area getArea()
	{
		return mObject instanceof PPMRObject ? ((PPMRObject) mObject).getArea() : null;
	}

	@Override
	public String getId()
	{
		Area area = getArea();
		return area != null ? area.getId() : String.valueOf(System.identityHashCode(mObject));
	}

	public float getWidth()
	{
		return mAnimationsEnabled ? mAnimation.getWidth() : mObject.getWidth();
	}

	public float getHeight()
	{
		return mAnimationsEnabled ? mAnimation.getHeight() : mObject.getHeight();
	}

	public float getLeft()
	{
		Area area = getArea();
		return mAnimationsEnabled ? mAnimation.getLeft() : area != null ? area.getLeft() : 0;
	}

	public float getTop()
	{
		Area area = getArea();
		return mAnimationsEnabled ? mAnimation.getTop() : area != null ? area.getTop() : 0;
	}

	public float getRotation()
	{
		Area area = getArea();
		return mAnimationsEnabled ? mAnimation.getRotation() : area != null ? area.getRotation() : 0;
	}

	/**
	 * The rotation of the project on screen in degrees.
	 */
	protected float getPrjRot()
	{
		return UtilWDYPPM.Orientation.getRotation(mProjectOrientation);
	}

	@Override
	public boolean isEmpty()
	{
		Area area = getArea();
		return area != null && area.isEmpty();
	}

	protected IPaint createPaint()
	{
		IPaint paint = mGraphics.createPaint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		return paint;
	}

	//////////////////////////// RENDERING ////////////////////////////

	@Override
	public boolean render(ICanvas canvas, float previewScale, RenderMode renderMode) throws Exception
	{
		if (!mVisible || isDestroyingOrDestroyed())
		{
			return false;
		}
		boolean animating = false;
		if (mAnimationsEnabled)
		{
			computeAnimationFrame(mAnimation, mSwapRenderElement);
			animating = !hasAnimationStopped(mAnimation, mSwapRenderElement) || hasRefinementAnimation();
			if (mAlphaContent > 0)
			{
				mAlphaContent = Math.max(0, mAlphaContent - 255 * 0.3f);
				animating = true;
			}
		}
		canvas.save();
		try
		{
			canvas.translate(getLeft() * previewScale, getTop() * previewScale);
			canvas.rotate(getRotation(), getWidth() * previewScale / 2, getHeight() * previewScale / 2);
			if (!isEmpty() || mForceDrawLoadingPlaceholder)
			{
				canvas.save();
				try
				{
					canvas.clipRect(0, 0, getWidth() * previewScale, getHeight() * previewScale);
					renderClipped(canvas, previewScale, Math.round(getAlpha() / 255f * (255 - mAlphaContent)));
				}
				finally
				{
					canvas.restore();
				}
			}
			canvas.save();
			canvas.scale(previewScale, previewScale);
			if (renderMode == RenderMode.EDITOR)
			{
				renderDecorations(canvas, previewScale);
			}
			canvas.restore();
			renderAsOverlay(canvas, previewScale);
		}
		finally
		{
			canvas.restore();
		}
		return animating;
	}

	/**
	 * Draws the content into the element's box (0, 0, width * scale, height * scale) with the alpha.
	 */
	protected abstract void renderClipped(ICanvas canvas, float scale, int alpha) throws Exception;

	/**
	 * The editor's marks in world units: an empty placeholder, the border of an empty area, the
	 * error or warning tint.
	 */
	protected void renderDecorations(ICanvas canvas, float scale)
	{
		float w = getWidth();
		float h = getHeight();
		if (isEmpty() && (mDrawEmptyPlaceholders || mForceDrawEmptyPlaceholder))
		{
			drawPlaceholderEmpty(canvas, scale, w, h);
		}
		if (isEmpty() && mDrawEmptyBorders)
		{
			IPaint border = createPaint();
			border.setStyle(IPaint.Style.STROKE);
			border.setStrokeWidth(1 / scale);
			border.setColor(COLOR_EMPTY_BORDER);
			canvas.drawRect(0, 0, w, h, border);
		}
		if (mError != null || mWarning)
		{
			IPaint tint = createPaint();
			tint.setColor(mError != null ? COLOR_ERROR : COLOR_WARNING);
			canvas.drawRect(0, 0, w, h, tint);
		}
	}

	/**
	 * The placeholder of an empty area, in world units.
	 */
	protected void drawPlaceholderEmpty(ICanvas canvas, float scale, float width, float height)
	{
		IPaint fill = createPaint();
		fill.setColor(0x20000000);
		canvas.drawRect(0, 0, width, height, fill);
	}

	/**
	 * Drawn over the element in view pixels (e.g. an indicator); nothing by default.
	 */
	protected void renderAsOverlay(ICanvas canvas, float scale) throws Exception
	{
	}

	@Override
	public void renderPreview(ICanvas canvas, float scale, float alpha, boolean drawPlaceholder)
	{
		canvas.save();
		try
		{
			canvas.translate(getLeft() * scale, getTop() * scale);
			canvas.rotate(getRotation(), getWidth() * scale / 2, getHeight() * scale / 2);
			if (isEmpty())
			{
				if (drawPlaceholder)
				{
					canvas.scale(scale, scale);
					drawPlaceholderEmpty(canvas, scale, getWidth(), getHeight());
				}
			}
			else
			{
				canvas.clipRect(0, 0, getWidth() * scale, getHeight() * scale);
				renderClipped(canvas, scale, Math.round(alpha * 255));
			}
		}
		catch (Exception e)
		{
			mError = e;
		}
		finally
		{
			canvas.restore();
		}
	}

	@Override
	public void addClipRect(ICanvas canvas, IRegion.Op operation)
	{
		IMatrix matrix = canvas.getMatrix();
		canvas.translate(round(getLeft()), round(getTop()));
		canvas.rotate(getRotation(), round(getWidth()) / 2, round(getHeight()) / 2);
		canvas.clipRect(new com.brilaro.wdg.RectF(0, 0, getWidth(), getHeight()), operation);
		canvas.setMatrix(matrix);
	}

	//////////////////////////// PREPARATION ////////////////////////////

	/**
	 * The largest buffer side of the element.
	 */
	protected MaxResPinned getMaxResPinned()
	{
		return new MaxResPinned(2048);
	}

	/**
	 * The pinned scale for the resolution, lowered where the buffer would exceed the largest side.
	 */
	protected ResScalePinned getResScalePinned(float res)
	{
		ResScalePinned pinned = new ResScalePinned(res);
		float side = Math.max(getWidth(), getHeight()) * pinned.get();
		int max = getMaxResPinned().get();
		if (side > max)
		{
			float capped = pinned.get() * max / side;
			ResScalePinned lower = new ResScalePinned(capped);
			// pinning rounds up: one step down keeps it within the limit
			return lower.get() > capped ? new ResScalePinned(lower.get() / 2) : lower;
		}
		return pinned;
	}

	/**
	 * What the content depends on (object and size); a change makes it be prepared again.
	 */
	protected int getRenderKey()
	{
		int h = Float.floatToIntBits(mObject.getWidth());
		h = 37 * h + Float.floatToIntBits(mObject.getHeight());
		h = 37 * h + (isEmpty() ? 1 : 0);
		return h;
	}

	protected Integer getPrepareKey(boolean recycleMode, float scale)
	{
		return 37 * getRenderKey() + Float.floatToIntBits(scale);
	}

	/**
	 * Makes the content for the scale; the base remembers the scale.
	 */
	protected void doPrepare(ResScalePinned reqResPinned, boolean recycleMode) throws Exception
	{
		mPreparedScale = reqResPinned.get();
	}

	/**
	 * Whether a preparation replaces the content in place (an update) rather than anew.
	 */
	protected boolean shouldDoPrepareAsUpdate()
	{
		return false;
	}

	/**
	 * Whether the element keeps a buffer that must be made again when its content changed.
	 */
	protected boolean isBufferingNeeded()
	{
		return true;
	}

	/**
	 * Whether a changed buffer is made later by the preparation (true) or at once.
	 */
	protected boolean isBufferInvalidationAsynchronousSpecific()
	{
		return true;
	}

	@Override
	public boolean isPrepareNeeded(float scale)
	{
		ResScalePinned res = getResScalePinned(scale);
		return !Objects.equals(mPrepareKey, getPrepareKey(false, res.get()));
	}

	@Override
	public void prepare(float scale, boolean recycleMode) throws IOException
	{
		lockPreparation();
		mPreparing = true;
		try
		{
			if (isDestroyingOrDestroyed())
			{
				return;
			}
			ResScalePinned res = getResScalePinned(scale);
			Integer key = getPrepareKey(recycleMode, res.get());
			if (Objects.equals(key, mPrepareKey))
			{
				return;
			}
			doPrepare(res, recycleMode || shouldDoPrepareAsUpdate());
			mPrepareKey = key;
			mError = null;
		}
		catch (IOException e)
		{
			mError = e;
			throw e;
		}
		catch (Exception e)
		{
			mError = e;
			throw new IOException(e);
		}
		finally
		{
			mPreparing = false;
			unlockPreparation();
		}
	}

	@Override
	public boolean isPreparing()
	{
		return mPreparing;
	}

	@Override
	public boolean cancelPreparation()
	{
		// a preparation running cannot be stopped; one not yet begun is dropped
		return !mPreparing;
	}

	@Override
	public TransferableLock getPreparationMetaLock()
	{
		return mPrepMLock;
	}

	@Override
	public boolean tryLockPreparation()
	{
		return mPrepLock.tryLock();
	}

	@Override
	public void lockPreparationInterruptibly() throws InterruptedException
	{
		mPrepLock.lock();
	}

	@Override
	public void lockPreparation()
	{
		boolean interrupted = false;
		while (true)
		{
			try
			{
				mPrepLock.lock();
				break;
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void unlockPreparation()
	{
		mPrepLock.unlock();
	}

	@Override
	public boolean isBufferInvalidateNeeded()
	{
		return isBufferingNeeded() && isPrepareNeeded(mPreparedScale);
	}

	@Override
	public void invalidateBuffer(float scale) throws Exception
	{
		mPrepareKey = null;
		if (!isBufferInvalidationAsynchronousSpecific())
		{
			prepare(scale, true);
		}
	}

	@Override
	public boolean isRenderBufferTransparent()
	{
		return false;
	}

	//////////////////////////// HIGH RESOLUTION ////////////////////////////

	@Override
	public void setForceHighRes(boolean force)
	{
		mForceHighRes = force;
	}

	protected boolean isForceHighRes()
	{
		return mForceHighRes;
	}

	@Override
	public boolean isHighResNeeded(float scale)
	{
		return false;
	}

	@Override
	public boolean isHighResReady(float scale)
	{
		return true;
	}

	@Override
	public void renderHighRes(float scale) throws Exception
	{
		prepare(scale, true);
	}

	//////////////////////////// ANIMATION ////////////////////////////

	protected RenderElementAnimation getAnimation()
	{
		return mAnimation;
	}

	protected boolean isAnimationsEnabled()
	{
		return mAnimationsEnabled;
	}

	@Override
	public void setAnimationsEnabled(boolean enabled)
	{
		if (enabled && !mAnimationsEnabled)
		{
			resetAnimations();
		}
		mAnimationsEnabled = enabled;
	}

	@Override
	public void resetAnimations()
	{
		Area area = getArea();
		mAnimation.set(area != null ? area.getLeft() : 0, area != null ? area.getTop() : 0, mObject.getWidth(), mObject.getHeight(),
				area != null ? area.getRotation() : 0, null);
		mAnimation.setAlpha(mCreateAnim ? 0 : 255);
		mCreateAnim = false;
	}

	/**
	 * The alpha the element animates to: 0 while it is destroyed with an animation, else opaque.
	 */
	protected float getTargetAlpha()
	{
		return mDestroying && mDestroyAnim ? 0 : 255;
	}

	/**
	 * The element's alpha, 0..255.
	 */
	protected int getAlpha()
	{
		return mAnimationsEnabled ? Math.round(mAnimation.getAlpha()) : 255;
	}

	/**
	 * How far the content is faded out (0 shown .. 255 hidden) while a new content fades in.
	 */
	protected int getAlphaContent()
	{
		return Math.round(mAlphaContent);
	}

	protected void computeAnimationFrame(RenderElementAnimation animation, ISwapElement swapElement)
	{
		Area area = getArea();
		animation.computeFrame(area != null ? area.getLeft() : 0, area != null ? area.getTop() : 0, mObject.getWidth(),
				mObject.getHeight(), area != null ? area.getRotation() : 0, getTargetAlpha(), null);
	}

	protected boolean hasAnimationStopped(RenderElementAnimation animation, ISwapElement swapElement)
	{
		Area area = getArea();
		return animation.hasStopped(area != null ? area.getLeft() : 0, area != null ? area.getTop() : 0, mObject.getWidth(),
				mObject.getHeight(), area != null ? area.getRotation() : 0, getTargetAlpha(), null);
	}

	/**
	 * Whether a refinement effect animates on the element.
	 */
	public boolean hasRefinementAnimation()
	{
		return false;
	}

	@Override
	public void disableContentSetAnim()
	{
		mContentSetAnim = false;
	}

	@Override
	public void disableContentRemAnim()
	{
		mContentRemAnim = false;
	}

	@Override
	public void enableCreateAnim()
	{
		mCreateAnim = true;
		mAnimation.setAlpha(0);
	}

	@Override
	public void enableDestroyAnim()
	{
		mDestroyAnim = true;
	}

	//////////////////////////// SWAP ////////////////////////////

	@Override
	public void setSwapRenderElement(ISwapElement swapElement)
	{
		mSwapRenderElement = swapElement;
		onSetSwapRenderElement(swapElement);
	}

	/**
	 * The content comes from the element: the animation starts where it was shown.
	 */
	protected void onSetSwapRenderElement(ISwapElement swapElement)
	{
		if (swapElement != null)
		{
			mAnimation.set(swapElement.getSwapLeft(), swapElement.getSwapTop(), swapElement.getSwapWidth(), swapElement.getSwapHeight(),
					swapElement.getSwapRotation(), swapElement.getInnerMatrix());
			mAnimation.setAlpha(swapElement.getSwapAlpha());
		}
	}

	@Override
	public void clearSwapRenderElement()
	{
		mSwapRenderElement = null;
	}

	@Override
	public ISwapElement getSwapRenderElement()
	{
		return mSwapRenderElement;
	}

	//////////////////////////// STATES ////////////////////////////

	@Override
	public void destroy()
	{
		mDestroying = true;
		lockPreparation();
		try
		{
			doDestroy();
			mDestroyed = true;
		}
		finally
		{
			unlockPreparation();
		}
	}

	/**
	 * Frees what the element made.
	 */
	protected void doDestroy()
	{
		mPrepareKey = null;
		mSwapRenderElement = null;
	}

	@Override
	public boolean isDestroyingOrDestroyed()
	{
		return mDestroying || mDestroyed;
	}

	@Override
	public boolean isDestroyed()
	{
		return mDestroyed;
	}

	@Override
	public void setRenderOrder(int renderOrder)
	{
		mRenderOrder = renderOrder;
	}

	@Override
	public int getRenderOrder()
	{
		return mRenderOrder;
	}

	@Override
	public void setToError()
	{
		mError = new IOException("content of " + getId() + " cannot be shown");
	}

	@Override
	public void setToWarning()
	{
		mWarning = true;
	}

	@Override
	public Throwable getError()
	{
		return mError;
	}

	@Override
	public void resetErrorAndWarning()
	{
		mError = null;
		mWarning = false;
	}

	@Override
	public boolean isError()
	{
		return mError != null;
	}

	@Override
	public boolean isWarning()
	{
		return mWarning;
	}

	@Override
	public void setForceDrawEmptyPlaceholder(boolean force)
	{
		mForceDrawEmptyPlaceholder = force;
	}

	@Override
	public void setDrawEmptyPlaceholders(boolean draw)
	{
		mDrawEmptyPlaceholders = draw;
	}

	@Override
	public void setDrawEmptyBorders(boolean draw)
	{
		mDrawEmptyBorders = draw;
	}

	@Override
	public void setForceDrawLoadingPlaceholder(boolean force)
	{
		mForceDrawLoadingPlaceholder = force;
	}

	@Override
	public boolean isForceDrawLoadingPlaceholder()
	{
		return mForceDrawLoadingPlaceholder;
	}

	@Override
	public void setVisible(boolean visible)
	{
		mVisible = visible;
	}

	@Override
	public void updateEntangledAreas()
	{
	}

	@Override
	public void setBorderSettingsPreview(BorderSettings borderSettings)
	{
		mBorderSettingsPreview = borderSettings;
	}

	/**
	 * The border to show while the user tries border settings, null for the area's own.
	 */
	protected BorderSettings getBorderSettingsPreview()
	{
		return mBorderSettingsPreview;
	}

	@Override
	public void setDrawingOnTop(DrawOnTopMode drawMode)
	{
		mDrawOnTop = drawMode;
	}

	/**
	 * Whether the renderer draws the element after all others.
	 */
	public DrawOnTopMode getDrawingOnTop()
	{
		return mDrawOnTop;
	}

	@Override
	public void setExpensiveEffectsEnabled(boolean enabled)
	{
		mExpensiveEffectsEnabled = enabled;
	}

	@Override
	public boolean getExpensiveEffectsEnabled()
	{
		return mExpensiveEffectsEnabled;
	}

	@Override
	public void setProjectOrientation(UtilWDYPPM.Orientation orientation)
	{
		mProjectOrientation = orientation;
	}
}
