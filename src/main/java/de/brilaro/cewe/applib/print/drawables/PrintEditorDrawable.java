/*
 * Draws a print in an editor view: the cut area is shown at full opacity, and the image outside
 * the cut is dimmed and covered with a tiled stripe pattern. createRenderBitmap works out the
 * full, cut and on-screen cut sizes under the object lock and loads the resource bitmap.
 * drawRenderBitmap centres the on-screen cut in the bounds and draws the image through the print
 * production matrix. movePrint turns a drag in view pixels into print units and writes a new print
 * matrix. Both read the three size fields, so they depend on a finished createRenderBitmap call.
 */
package de.brilaro.cewe.applib.print.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IMatrix;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.BitmapFactoryCompat;
import de.brilaro.cewe.applib.core.utils.MatrixKt;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.core.utils.graphics.UtilRect;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.prints.util.UtilWdgMath;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidMatrix;

import java.io.IOException;

import std.datasource.DataSourcePool;

public class PrintEditorDrawable extends AbsPrintDrawable {
	/**
	 * Tile used as a repeating shader over the image outside the cut. It starts as a stripe
	 * pattern painted with the bg_80 resource and can be replaced with setCutOutMask.
	 */
	private Bitmap mCutOutMask;
	/**
	 * Fraction used both as a growth limit (1 + value) and as a shrink factor (1 - value) for the
	 * on-screen cut in createRenderBitmap.
	 */
	private float mMaxCutOutMarginPercent;

	/**
	 * Resource size, grown in createRenderBitmap so the cut fits inside it.
	 */
	private Vec2f mPrintFullSize;
	/**
	 * Cut size taken from the construction manual for the current print.
	 */
	private Vec2f mPrintCutSize;
	/**
	 * Size of the cut on screen, in canvas pixels.
	 */
	private Vec2f mViewPortCutSize;

	public PrintEditorDrawable(Context context, float maxCutOutMarginPercent) {
		super(context);
		mMaxCutOutMarginPercent = maxCutOutMarginPercent;

		mCutOutMask = createSlantMaskWithBackground(mContext, R.drawable.bg_80);
	}

	public void setCutOutMask(Bitmap cutOutMask) {
		mCutOutMask = cutOutMask;
	}

	/**
	 * Paints diagonal stripes onto a 6dp square tile with the given paint, replacing the paint's
	 * flags and stroke width. The loop runs for x = -w, 0 and w, drawing lines from (x-w, 2h) to
	 * (x+2w, -h). Each line starts and ends outside the tile, so the stripes join across tile
	 * edges when repeated.
	 */
	public static Bitmap createSlantMask(Paint paint) {
		final int patternWidth = UIProperties.dipToPix(6);
		final int patternHeight = UIProperties.dipToPix(6);

		Bitmap retVal = Bitmap.createBitmap(patternWidth, patternHeight, Bitmap.Config.ARGB_8888);
		Canvas pseudoCanvas = new Canvas(retVal);

		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(UIProperties.dipToSubPix(0.875f));

		// draw diagonal stripes
		for (float x = -patternWidth; x <= patternWidth; x += patternWidth) {
			pseudoCanvas.drawLine(x - patternWidth, patternHeight * 2, x + patternWidth * 2, -patternHeight, paint);
		}

		return retVal;
	}

	/**
	 * The stripes take the colour of the resource tile, which is repeated as a shader. The tile is
	 * recycled after drawing only when it is mutable.
	 */
	public static Bitmap createSlantMaskWithBackground(Context context, int bgResId) {
		Paint paint = new Paint();

		Bitmap tileBitmap = BitmapFactoryCompat.decodeResourceReuseExisting(context, bgResId);
		BitmapShader chequerBoard = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(chequerBoard);

		Bitmap retVal = createSlantMask(paint);
		if (tileBitmap.isMutable()) {
			tileBitmap.recycle();
		}
		return retVal;
	}

	public static Bitmap createSlantMaskWithColor(int color) {
		Paint paint = new Paint();
		paint.setColor(color);

		return createSlantMask(paint);
	}

	/**
	 * Translation only, no scaling. For example, bounds 0..400 by 0..300 with a 200x100 viewport
	 * give dx = 100 and dy = 100.
	 */
	private static Matrix getViewPortMatrix(Rect bounds, Vec2f viewPortSize) {
		Matrix viewPortMatrix = new Matrix();

		// center inside bounds
		float dx = bounds.exactCenterX() - viewPortSize.getX() / 2;
		float dy = bounds.exactCenterY() - viewPortSize.getY() / 2;
		viewPortMatrix.preTranslate(dx, dy);

		return viewPortMatrix;
	}

	/**
	 * Synchronized because it reads the size fields that createRenderBitmap writes under the same
	 * lock.
	 */
	public synchronized void movePrint(float dx, float dy) {
		if (isError()) {
			return;
		}
		// A zero drag returns early and does not trigger a redraw.
		if (!isValidRenderState() || dx == 0 && dy == 0) {
			return;
		}

		Print print = getPrint();

		IMatrix unmodifiedPrintMatrix = UtilPrint.getPrintMatrix(mGraphics, print);

		// transform dx,dy from viewport to print dimension

		float viewPortToPrint = UtilWdgMath.scaleFitInside(mViewPortCutSize, mPrintCutSize);
		// The drag arrives in viewport pixels and is scaled by the viewport-to-print-cut factor,
		// so the print moves the same visible distance.
		dx *= viewPortToPrint;
		dy *= viewPortToPrint;

		// get matrix for positioning print cut in center of print full-size with scale to fit outside
		AndroidMatrix positionMatrix = new AndroidMatrix();
		UtilWdgMath.matrixFitOutsideCenter(positionMatrix, mPrintFullSize, mPrintCutSize);

		// The inverse is taken before preConcat changes positionMatrix. The later postConcat then
		// removes the centring again, so only the print's own placement is stored.
		IMatrix inverse = mGraphics.createMatrix();
		positionMatrix.invert(inverse);

		// concat old matrix to matrix before translation
		positionMatrix.preConcat(unmodifiedPrintMatrix);

		// assert rect-to-rect transformation
		if (!positionMatrix.rectStaysRect()) {
			// Only axis-aligned scaling and translation are handled; a rotated or skewed print
			// matrix throws.
			throw new NotYetImplementedException("rotation not yet supported");
		}

		// translate matrix
		positionMatrix.preTranslate(dx, dy);

		// adjust such that cut in printFullSize
		Matrix delegate = positionMatrix.getDelegate();
		MatrixKt.fitMatrix(delegate, mPrintCutSize.x, mPrintCutSize.y, mPrintFullSize.x, mPrintFullSize.y);

		// restore matrix
		positionMatrix.postConcat(inverse);

		// The stored matrix is the clamped and translated placement with the centring removed.
		UtilPrint.setPrintMatrix(print, positionMatrix);

		// redraw on screen
		invalidateSelf();
	}

	@Override
	protected IBitmap createRenderBitmap(DataSourcePool dataSourcePool, Print print, Vec2f scaledCanvasSize)
			throws InterruptedException, IOException {
		// Read before taking the lock.
		Vec2f printResourceSize = UtilPrintProduction.getPrintResourceSize(mGraphics, dataSourcePool, print);


		synchronized (this) {
			mPrintFullSize = printResourceSize;
			mPrintCutSize = UtilPrint.getPrintSizeByConstructionManual(mCwResources, print, printResourceSize);

			// Grows the full size so the cut rectangle fits inside it.
			mPrintFullSize = UtilWdgMath.dimFitOutside(mPrintFullSize, mPrintCutSize);

			// First fits the full image into the canvas, then fits the cut into that border, so
			// the whole image could show around a smaller cut.
			Vec2f viewportBorder = UtilWdgMath.dimFitInside(mPrintFullSize, scaledCanvasSize);
			mViewPortCutSize = UtilWdgMath.dimFitInside(mPrintCutSize, viewportBorder);

			// If the cut could still grow by more than 1 + margin to fill the canvas, it is fitted
			// straight to the canvas and shrunk by the margin. With a margin of 0.2 and a cut
			// shown 500 wide on a 1000-wide canvas, the ratio is 2 > 1.2, so the cut becomes 1000
			// * 0.8 = 800.
			if (UtilWdgMath.scaleFitInside(mViewPortCutSize, scaledCanvasSize) > 1 + mMaxCutOutMarginPercent) {
				viewportBorder = UtilWdgMath.dimFitInside(mPrintCutSize, scaledCanvasSize);
				// shrink the cut by the max margin
				mViewPortCutSize = viewportBorder.mul(1 - mMaxCutOutMarginPercent);
			}
		}

		// Stops a cancelled render before the bitmap is loaded.
		Interrupt.check();

		// Scale at which the resource covers the whole canvas.
		float resourceToDestScaling = UtilWdgMath.scaleFitOutside(printResourceSize, scaledCanvasSize);
		return UtilPrintProduction.getPrintResourceBitmap(AndroidGraphics.getInstance(), dataSourcePool, print,
						printResourceSize, resourceToDestScaling);
	}

	@Override
	protected void drawRenderBitmap(Canvas canvas, Print print, Bitmap printImageBitmap) {
		// In the error state the bitmap is fitted to the bounds and no cut, dimming or stripes are
		// drawn.
		if (isError()) {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAlpha(getAlpha());
			canvas.drawBitmap(printImageBitmap, null, getViewPortRect(getBounds(), printImageBitmap), paint);
			return;
		}

		// Uses the cut size from the last createRenderBitmap call.
		Matrix viewPortMatrix = getViewPortMatrix(getBounds(), mViewPortCutSize);
		UtilDrawable.drawInMatrix(canvas, viewPortMatrix, () -> {
			Vec2f resourceSize = new Vec2f(printImageBitmap.getWidth(), printImageBitmap.getHeight());
			IMatrix imgToViewPortMatrix = UtilPrintProduction.getPrintProductionMatrix(mGraphics, mCwResources, print,
					resourceSize, mViewPortCutSize);

			Matrix imgToViewPort = mGraphics.convertMatrix(imgToViewPortMatrix);

			RectF sourceRect = new RectF(0, 0, printImageBitmap.getWidth(), printImageBitmap.getHeight());
			RectF viewPortRect = new RectF(0, 0, mViewPortCutSize.getX(), mViewPortCutSize.getY());

			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// Draws the whole image dimmed to 80/255 of the current alpha. Alpha 255 gives 80;
			// alpha 128 gives 40.
			paint.setAlpha(Math.round(getAlpha() * 80f / 255f));
			canvas.drawBitmap(printImageBitmap, imgToViewPort, paint);

			// A new shader is built on each draw, so a mask set with setCutOutMask takes effect on
			// the next frame.
			BitmapShader chequerBoard = new BitmapShader(mCutOutMask, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			paint = new Paint();
			paint.setAlpha(getAlpha());
			paint.setShader(chequerBoard);

			RectF printRect = new RectF();
			imgToViewPort.mapRect(printRect, sourceRect);
			// Fills with stripes only the slices of the image rectangle that lie outside the cut
			// rectangle.
			for (RectF rect : UtilRect.getDiffSliceRectsHorizontal(printRect, viewPortRect)) {
				canvas.drawRect(rect, paint);
			}

			// Clips to the cut and draws the image again at full alpha, so the dimmed copy stays
			// visible only outside the cut.
			UtilDrawable.drawInClipRect(canvas, viewPortRect, () -> {
				Paint paintInner = new Paint(Paint.FILTER_BITMAP_FLAG);
				paintInner.setAlpha(getAlpha());
				canvas.drawBitmap(printImageBitmap, imgToViewPort, paintInner);
			});

		});
	}
}
