package de.brilaro.cewe.applib.print.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

/**
 * Draws a print: once it has bounds, the subclass renders the print's image for them off the main
 * thread (createRenderBitmap) and draws it (drawRenderBitmap); until then the photo's preview, if
 * given, is shown fitted inside. isRenderDone() is signalled on the main thread when the render
 * ended, with or without error.
 */
public abstract class AbsPrintDrawable extends Drawable {
	protected final Context mContext;
	protected final CWResources mCwResources;
	protected final AndroidGraphics mGraphics = AndroidGraphics.getInstance();

	private int mAlpha = 255;
	private DataSourcePool mDataSourcePool;
	private Print mPrint;
	private ImagePreview mImagePreview;
	private Bitmap mPreviewBitmap;
	private RenderState mRenderState;
	private Throwable mError;
	private TriggerCondition mRenderDone = new TriggerCondition(main::runLater);
	private Thread mRenderThread;
	// counts setPrint/destroy calls, so a render that was overtaken drops its result
	private int mGeneration;

	/**
	 * A finished render: the bitmap, the canvas size it was made for and what the print looked like.
	 */
	public static class RenderState {
		final Bitmap bitmap;
		final Vec2f canvasSize;
		final String imageDescriptor;

		RenderState(Bitmap bitmap, Vec2f canvasSize, String imageDescriptor) {
			this.bitmap = bitmap;
			this.canvasSize = canvasSize;
			this.imageDescriptor = imageDescriptor;
		}

		public boolean matchesImageDescriptor(Print print) {
			return imageDescriptor.equals(UtilPrint.getPrintImageDescriptor(print));
		}
	}

	public AbsPrintDrawable(Context context) {
		mContext = context;
		mCwResources = AbsApplicationCewe.getCeweResourcesInMain(context);
	}

	protected abstract IBitmap createRenderBitmap(DataSourcePool dataSourcePool, Print print, Vec2f scaledCanvasSize)
			throws InterruptedException, IOException;

	protected abstract void drawRenderBitmap(Canvas canvas, Print print, Bitmap bitmap);

	/**
	 * Shows the print; the render starts as soon as the drawable has bounds.
	 *
	 * @param imagePreview shown while rendering, may be null
	 */
	public synchronized void setPrint(DataSourcePool dataSourcePool, Print print, ImagePreview imagePreview) {
		cancelRender();
		mDataSourcePool = dataSourcePool;
		mPrint = print;
		mImagePreview = imagePreview;
		mPreviewBitmap = null;
		mRenderState = null;
		mError = null;
		mRenderDone = new TriggerCondition(main::runLater);
		startRender();
		invalidateSelf();
	}

	public synchronized Print getPrint() {
		return mPrint;
	}

	public synchronized TriggerCondition isRenderDone() {
		return mRenderDone;
	}

	public synchronized boolean isRendered() {
		return mRenderState != null && mError == null;
	}

	public synchronized boolean isError() {
		return mError != null;
	}

	public synchronized Throwable getError() {
		return mError;
	}

	/**
	 * Stops a running render and lets go of the bitmaps.
	 */
	public synchronized void destroy() {
		cancelRender();
		mRenderState = null;
		mPreviewBitmap = null;
	}

	protected synchronized boolean isValidRenderState() {
		return isValidRenderState(mRenderState);
	}

	/**
	 * Valid while it was made for the current bounds.
	 */
	protected synchronized boolean isValidRenderState(RenderState renderState) {
		return renderState != null && renderState.canvasSize.equals(getCanvasSize());
	}

	private Vec2f getCanvasSize() {
		Rect b = getBounds();
		return new Vec2f(b.width(), b.height());
	}

	private void cancelRender() {
		mGeneration++;
		if (mRenderThread != null) {
			mRenderThread.interrupt();
			mRenderThread = null;
		}
	}

	private void startRender() {
		Rect bounds = getBounds();
		if (mPrint == null || bounds.isEmpty() || mRenderThread != null || mError != null) {
			return;
		}
		final int generation = mGeneration;
		final DataSourcePool pool = mDataSourcePool;
		final Print print = mPrint;
		final ImagePreview preview = mImagePreview;
		final Vec2f canvasSize = getCanvasSize();
		final TriggerCondition done = mRenderDone;
		mRenderThread = Forked.forkIgnoreInterrupt(() -> {
			try {
				if (preview != null && mPreviewBitmap == null) {
					IBitmap p = preview.decode(mGraphics, Scale.scaleToFitOutside((int) canvasSize.getX(), (int) canvasSize.getY())).getOrNull();
					if (p != null) {
						Bitmap previewBitmap = AndroidBitmap.createAndroidBitmap(p).getDelegate();
						main.runLater(() -> onPreview(generation, previewBitmap));
					}
				}
				String descriptor = UtilPrint.getPrintImageDescriptor(print);
				Bitmap bitmap = AndroidBitmap.createAndroidBitmap(createRenderBitmap(pool, print, canvasSize)).getDelegate();
				RenderState state = new RenderState(bitmap, canvasSize, descriptor);
				main.runLater(() -> onRendered(generation, state, null, done));
			} catch (InterruptedException e) {
				throw e;
			} catch (Throwable t) {
				LoggerFactory.getLogger(AbsPrintDrawable.class).warn("failed to render print", t);
				main.runLater(() -> onRendered(generation, null, t, done));
			}
		});
	}

	private synchronized void onPreview(int generation, Bitmap bitmap) {
		if (generation == mGeneration) {
			mPreviewBitmap = bitmap;
			invalidateSelf();
		}
	}

	private void onRendered(int generation, RenderState state, Throwable error, TriggerCondition done) {
		synchronized (this) {
			if (generation != mGeneration) {
				return;
			}
			mRenderThread = null;
			mRenderState = state;
			mError = error;
		}
		invalidateSelf();
		done.signal();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		synchronized (this) {
			// a render for other bounds is redone
			if (mRenderState != null && !isValidRenderState(mRenderState)) {
				mRenderState = null;
			}
			// a running render is for the old bounds
			cancelRender();
			startRender();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Print print;
		Bitmap bitmap = null;
		Bitmap preview;
		synchronized (this) {
			print = mPrint;
			if (isValidRenderState(mRenderState)) {
				bitmap = mRenderState.bitmap;
			}
			preview = mPreviewBitmap;
		}
		if (print == null) {
			return;
		}
		if (bitmap != null) {
			drawRenderBitmap(canvas, print, bitmap);
		} else if (preview != null) {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAlpha(getAlpha());
			canvas.drawBitmap(preview, null, getViewPortRect(getBounds(), preview), paint);
		}
	}

	/**
	 * The bitmap's rect fitted inside the bounds, centred.
	 */
	protected RectF getViewPortRect(Rect bounds, Bitmap bitmap) {
		float scale = Math.min(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		float left = bounds.exactCenterX() - w / 2;
		float top = bounds.exactCenterY() - h / 2;
		return new RectF(left, top, left + w, top + h);
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public int getAlpha() {
		return mAlpha;
	}

	/**
	 * The print is drawn in its own colours; a colour filter is not applied.
	 */
	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
