/*
 * Draws a print's preview bitmap scaled into the drawable bounds, with no cut-out or move
 * handling.
 */
package de.brilaro.cewe.applib.print.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;

import std.datasource.DataSourcePool;

public class PrintPreviewDrawable extends AbsPrintDrawable {
	public PrintPreviewDrawable(Context context) {
		super(context);
	}

	/**
	 * A cached render state is rejected unless it matches the current print's image descriptor, so
	 * changing the print's image forces a new render.
	 */
	@Override
	protected synchronized boolean isValidRenderState(AbsPrintDrawable.RenderState renderState) {
		return super.isValidRenderState(renderState)
				&& renderState != null
				&& renderState.matchesImageDescriptor(getPrint());
	}

	@Override
	protected IBitmap createRenderBitmap(DataSourcePool dataSourcePool, Print print, Vec2f scaledCanvasSize)
			throws InterruptedException, IOException {
		// The preview bitmap is requested at the scaled canvas size.
		return UtilPrintProduction.getPrintPreviewBitmap(AndroidGraphics.getInstance(), mCwResources, dataSourcePool,
				print, scaledCanvasSize);
	}

	@Override
	protected void drawRenderBitmap(Canvas canvas, Print print, Bitmap bitmap) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(getAlpha());
		canvas.drawBitmap(bitmap, null, getViewPortRect(getBounds(), bitmap), paint);
	}
}
