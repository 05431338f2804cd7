// Stands in for the maker's native vector output (bellerophon, which writes PDF there): draws the
// output's shapes on an Android Canvas, e.g. a PdfDocument page or an ImageOutputContext's bitmap.
// Coordinates are in PDF points, colours {r, g, b, a} in 0..1.
package de.brilaro.bellerophonjni.api;

import android.graphics.Canvas;
import android.graphics.Paint;

public class OutputContext implements AutoCloseable {
	private final Canvas mCanvas;

	public OutputContext(Canvas canvas) {
		mCanvas = canvas;
	}

	public OutputContext(ImageOutputContext image) {
		this(image.canvas());
	}

	/**
	 * The canvas the output draws on (in PDF points).
	 */
	public Canvas canvas() {
		return mCanvas;
	}

	private static Paint paint(float[] color) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setARGB(Math.round(color[3] * 255), Math.round(color[0] * 255), Math.round(color[1] * 255), Math.round(color[2] * 255));
		return p;
	}

	/**
	 * Fills {left, top, right, bottom}.
	 */
	public void fillRect(double[] ltrb, float[] color) {
		mCanvas.drawRect((float) ltrb[0], (float) ltrb[1], (float) ltrb[2], (float) ltrb[3], paint(color));
	}

	/**
	 * Strokes {left, top, right, bottom} with a line of the thickness centred on it.
	 */
	public void strokeRect(double[] ltrb, float[] color, double thickness) {
		Paint p = paint(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth((float) thickness);
		mCanvas.drawRect((float) ltrb[0], (float) ltrb[1], (float) ltrb[2], (float) ltrb[3], p);
	}

	@Override
	public void close() {
	}
}
