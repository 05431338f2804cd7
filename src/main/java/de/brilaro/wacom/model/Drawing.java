package de.brilaro.wacom.model;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IXfermode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A free-hand drawing: strokes, each a polyline drawn with one pen. Stored as a ".vec" stream:
 * the magic "VEC1", the stroke count, then per stroke colour, width, eraser flag, point count and
 * the points' x and y.
 */
public class Drawing {

	private static final int MAGIC = 0x56454331; // "VEC1"

	public static class Stroke {
		public final int color;
		public final float width;
		public final boolean eraser;
		/** x0, y0, x1, y1, ... */
		public float[] points;

		public Stroke(int color, float width, boolean eraser, float[] points) {
			this.color = color;
			this.width = width;
			this.eraser = eraser;
			this.points = points;
		}
	}

	private final List<Stroke> mStrokes = new ArrayList<>();

	public synchronized void addStroke(PenSettings pen, float[] points) {
		mStrokes.add(new Stroke(pen.getColor(), pen.getWidth(), pen.isEraser(), points.clone()));
	}

	public synchronized List<Stroke> getStrokes() {
		return new ArrayList<>(mStrokes);
	}

	public synchronized void clear() {
		mStrokes.clear();
	}

	public synchronized void readFromStream(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		if (din.readInt() != MAGIC) {
			throw new IOException("not a drawing");
		}
		List<Stroke> strokes = new ArrayList<>();
		int n = din.readInt();
		for (int i = 0; i < n; i++) {
			int color = din.readInt();
			float width = din.readFloat();
			boolean eraser = din.readBoolean();
			float[] points = new float[din.readInt() * 2];
			for (int p = 0; p < points.length; p++) {
				points[p] = din.readFloat();
			}
			strokes.add(new Stroke(color, width, eraser, points));
		}
		mStrokes.clear();
		mStrokes.addAll(strokes);
	}

	public synchronized void writeToStream(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(MAGIC);
		dout.writeInt(mStrokes.size());
		for (Stroke s : mStrokes) {
			dout.writeInt(s.color);
			dout.writeFloat(s.width);
			dout.writeBoolean(s.eraser);
			dout.writeInt(s.points.length / 2);
			for (float f : s.points) {
				dout.writeFloat(f);
			}
		}
		dout.flush();
	}

	/** Moves every point through the matrix; stroke widths are scaled by the matrix too. */
	public synchronized void applyMatrix(IMatrix matrix) {
		float[] m = new float[9];
		matrix.getValues(m);
		for (int i = 0; i < mStrokes.size(); i++) {
			Stroke s = mStrokes.get(i);
			float[] p = s.points;
			for (int k = 0; k + 1 < p.length; k += 2) {
				float x = p[k];
				float y = p[k + 1];
				float w = m[6] * x + m[7] * y + m[8];
				p[k] = (m[0] * x + m[1] * y + m[2]) / w;
				p[k + 1] = (m[3] * x + m[4] * y + m[5]) / w;
			}
			mStrokes.set(i, new Stroke(s.color, matrix.mapRadius(s.width), s.eraser, p));
		}
	}

	/**
	 * Sets topLeft and bottomRight to the bounding box of all points, widened by half the stroke
	 * width. An empty drawing gives 0/0 for both.
	 */
	public synchronized void findBoundaries(PointF topLeft, PointF bottomRight) {
		boolean any = false;
		for (Stroke s : mStrokes) {
			float r = s.width / 2;
			for (int k = 0; k + 1 < s.points.length; k += 2) {
				float x = s.points[k];
				float y = s.points[k + 1];
				if (!any) {
					topLeft.x = x - r;
					topLeft.y = y - r;
					bottomRight.x = x + r;
					bottomRight.y = y + r;
					any = true;
				} else {
					topLeft.x = Math.min(topLeft.x, x - r);
					topLeft.y = Math.min(topLeft.y, y - r);
					bottomRight.x = Math.max(bottomRight.x, x + r);
					bottomRight.y = Math.max(bottomRight.y, y + r);
				}
			}
		}
		if (!any) {
			topLeft.x = topLeft.y = bottomRight.x = bottomRight.y = 0;
		}
	}

	/** Draws the strokes as line segments; eraser strokes clear what lies under them. */
	public synchronized void draw(ICanvas canvas) {
		IPaint paint = canvas.getGraphics().createPaint();
		paint.setAntiAlias(true);
		paint.setStyle(IPaint.Style.STROKE);
		paint.setStrokeJoin(IPaint.Join.ROUND);
		IXfermode clear = canvas.getGraphics().createXfermode(IXfermode.Mode.CLEAR);
		for (Stroke s : mStrokes) {
			paint.setXfermode(s.eraser ? clear : null);
			paint.setColor(s.color);
			paint.setStrokeWidth(s.width);
			float[] p = s.points;
			if (p.length == 2) {
				canvas.drawLine(p[0], p[1], p[0], p[1], paint);
			}
			for (int k = 0; k + 3 < p.length; k += 2) {
				canvas.drawLine(p[k], p[k + 1], p[k + 2], p[k + 3], paint);
			}
		}
	}
}
