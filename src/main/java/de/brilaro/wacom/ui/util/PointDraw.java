/*
 * Renders a pen preview: a black canvas with a checked background image stretched over it, then a
 * centred circle whose size grows with the pen width. The pen is read on every draw, so pen
 * changes show on the next redraw. Eraser pens appear as a thin black ring; other pens appear as a
 * disc in the pen colour.
 */
package de.brilaro.wacom.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.wacom.R;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.ui.DrawingToolWidthPicker;

/**
 * Draw a point
 */
public class PointDraw extends Drawable {

	/**
	 * Reused across draws, so style and colour are reset on every draw.
	 */
	Paint paint = new Paint();
	PenSettings pen;

	/**
	 * Decoded once in the constructor and drawn on every draw if not null.
	 */
	Bitmap backgroundBitmap;

	/**
	 * @param backgroundResId   Not used; the checked background is always loaded.
	 */
	public PointDraw(Context context, int backgroundResId, PenSettings pen) {
		this.backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_checked);
		this.pen = pen;
	}

	/**
	 * Does not redraw by itself; the caller must invalidate.
	 */
	public void setPen(PenSettings pen) {
		this.pen = pen;
	}

	@Override
	public void draw(Canvas canvas) {
		int padding = UIProperties.dipToPix(1f);

		canvas.drawColor(Color.BLACK);
		Rect bounds = getBounds();
		int w = bounds.right - bounds.left;
		int h = bounds.bottom - bounds.top;
		// radius of the point, scaled by the pen width relative to the maximum width
		float strokeWidth = (Math.min(w, h) / 2) * (pen.getWidth() * 1f / DrawingToolWidthPicker.MAX_WIDTH);
		// Inset from each side that centres the circle: w=40 with radius 10 gives 10, so the
		// circle spans 10 to 30 before padding.
		int paddedLeft = (int) ((w / 2) - strokeWidth);
		int paddedTop = (int) ((h / 2) - strokeWidth);

		int color = pen.getColor();
		boolean fill = true;
		if (pen.isEraser()) {
			color = Color.BLACK;
			paint.setStrokeWidth(1);
			paint.setStyle(Style.STROKE);
			fill = false;
		} else {
			paint.setStyle(Style.FILL);
		}
		paint.setColor(color);

		if (backgroundBitmap != null) {
			// Stretched to the canvas size rather than the bounds, inset by padding on each edge.
			canvas.drawBitmap(backgroundBitmap, new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), new Rect(padding, padding, canvas.getWidth() - padding, canvas.getHeight() - padding), new Paint());
		}
		// A 360-degree arc draws a full circle; when fill is false, only the outline is drawn.
		canvas.drawArc(new RectF(bounds.left + padding + paddedLeft, bounds.top + padding + paddedTop, bounds.right - paddedLeft - padding, bounds.bottom - paddedTop - padding), 0, 360, fill, paint);
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	/**
	 * Alpha and colour-filter requests are ignored.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
