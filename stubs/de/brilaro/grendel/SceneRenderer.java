// Stands in for the maker's native scene renderer (grendel, drawn with GL there): draws a scene's
// elements with Android's Canvas - containers in order, Matrix elements through their transform,
// images from the input bindings (one that preserves its size at its bitmap's size), rectangles filled and stroked, alpha masks over their content.
package de.brilaro.grendel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import de.brilaro.grendel.integration.Input;
import de.brilaro.grendel.integration.InputBindings;
import de.brilaro.grendel.xml.AlphaMask;
import de.brilaro.grendel.xml.Container;
import de.brilaro.grendel.xml.Element;
import de.brilaro.grendel.xml.Geometry;
import de.brilaro.grendel.xml.Image;
import de.brilaro.grendel.xml.Matrix;

public final class SceneRenderer {
	private SceneRenderer() {
	}

	public static void draw(Canvas canvas, Element element, InputBindings bindings) {
		RectF bounds = new RectF((float) element.getX(), (float) element.getY(),
				(float) (element.getX() + element.getWidth()), (float) (element.getY() + element.getHeight()));
		if (element instanceof AlphaMask) {
			drawMasked(canvas, (AlphaMask) element, bounds, bindings);
		} else if (element instanceof Matrix) {
			canvas.save();
			if (!bounds.isEmpty()) {
				canvas.clipRect(bounds);
			}
			double[] t = ((Matrix) element).getTransform();
			float[] v = new float[9];
			for (int i = 0; i < 9; i++) {
				v[i] = (float) t[i];
			}
			android.graphics.Matrix m = new android.graphics.Matrix();
			m.setValues(v);
			canvas.concat(m);
			drawChildren(canvas, (Container) element, bindings);
			canvas.restore();
		} else if (element instanceof Container) {
			drawChildren(canvas, (Container) element, bindings);
		} else if (element instanceof Image) {
			drawImage(canvas, (Image) element, bounds, bindings);
		} else if (element instanceof Geometry) {
			drawGeometry(canvas, (Geometry) element, bounds);
		}
	}

	private static void drawChildren(Canvas canvas, Container c, InputBindings bindings) {
		for (int i = 0; i < c.size(); i++) {
			draw(canvas, c.get(i), bindings);
		}
	}

	private static int argb(float[] c) {
		return (Math.round(c[3] * 255) << 24) | (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
	}

	private static void fill(Canvas canvas, RectF r, float[] color) {
		if (color[3] > 0 && !r.isEmpty()) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(argb(color));
			canvas.drawRect(r, p);
		}
	}

	private static void drawGeometry(Canvas canvas, Geometry g, RectF r) {
		fill(canvas, r, g.getFillColor());
		float[] stroke = g.getStrokeColor();
		if (stroke[3] > 0 && g.getStrokeWidth() > 0) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth((float) g.getStrokeWidth());
			p.setColor(argb(stroke));
			canvas.drawRect(r, p);
		}
	}

	// the bitmap of the id over the whole rectangle, or the surface colour where there is none
	private static boolean drawInput(Canvas canvas, String id, RectF r, InputBindings bindings, Paint paint) {
		if (id == null || bindings == null || r.isEmpty()) {
			return false;
		}
		// the size the rectangle takes in the frame's pixels
		RectF px = new RectF(r);
		canvas.getMatrix().mapRect(px);
		Input input;
		try {
			input = bindings.getBitmap(id, new double[]{Math.max(1, px.width()), Math.max(1, px.height())}, new double[4]);
		} catch (IllegalStateException notLoaded) {
			// still loading (e.g. a replaced photo): its load asks for the frame that draws it
			return false;
		}
		Bitmap b = input == null ? null : input.getBitmap();
		if (b == null || b.isRecycled()) {
			return false;
		}
		double[] reg = input.getRegion();
		Rect src = reg[2] > reg[0] && reg[3] > reg[1]
				? new Rect((int) reg[0], (int) reg[1], (int) reg[2], (int) reg[3]) : new Rect(0, 0, b.getWidth(), b.getHeight());
		canvas.drawBitmap(b, src, r, paint);
		return true;
	}

	private static void drawImage(Canvas canvas, Image image, RectF r, InputBindings bindings) {
		if (image.getPreserveSize() && image.getId() != null && bindings != null) {
			// drawn at its bitmap's own size (as its binding tells it) from the rectangle's corner
			int[] size = new int[2];
			try {
				bindings.getBitmapSize(image.getId(), size);
			} catch (IllegalStateException notLoaded) {
				return;
			}
			r = new RectF(r.left, r.top, r.left + size[0], r.top + size[1]);
		}
		if (!drawInput(canvas, image.getId(), r, bindings, new Paint(Paint.FILTER_BITMAP_FLAG))) {
			fill(canvas, r, image.getSurfaceColor());
		}
	}

	private static void drawMasked(Canvas canvas, AlphaMask mask, RectF r, InputBindings bindings) {
		int layer = canvas.saveLayer(null, null);
		fill(canvas, r, mask.getSurfaceColor());
		drawChildren(canvas, mask, bindings);
		Paint in = new Paint(Paint.FILTER_BITMAP_FLAG);
		in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		drawInput(canvas, mask.getMask(), r, bindings, in);
		canvas.restoreToCount(layer);
	}
}
