package de.brilaro.cewe.wdyppm.v1;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.brilaro.wdg.Dimension;

import org.slf4j.LoggerFactory;

/**
 * Geometry of areas: orientations, placing an image in its area, bounding boxes.
 */
public final class UtilWDYPPM {

	/**
	 * A rotation by a quarter turn.
	 */
	public enum Orientation {
		DEFAULT(0),
		ROT_PLUS_90(90),
		ROT_180(180),
		ROT_MINUS_90(270);

		private final int mDegrees;

		Orientation(int degrees) {
			mDegrees = degrees;
		}

		/**
		 * The orientation nearest to the rotation in degrees (any sign and size), e.g. -90 and 275
		 * give {@link #ROT_MINUS_90}.
		 */
		public static Orientation getOrientation(int degrees) {
			int d = ((degrees % 360) + 360) % 360;
			int quarter = Math.round(d / 90f) % 4;
			return values()[quarter];
		}

		/**
		 * The rotation in degrees, 0 to 270.
		 */
		public int getRotationDegree() {
			return mDegrees;
		}

		/**
		 * The rotation in degrees, 0 to 270.
		 */
		public static int getRotation(Orientation o) {
			return o.mDegrees;
		}

		/**
		 * True for a quarter turn either way, where width and height trade places.
		 */
		public static boolean isWidthHeightSwapped(Orientation o) {
			return o == ROT_PLUS_90 || o == ROT_MINUS_90;
		}
	}

	private UtilWDYPPM() {
	}

	/**
	 * Turns the area by the orientation around its center. A quarter turn also swaps width and
	 * height, so the area covers the same box as before.
	 */
	public static void rotateArea(Area area, Orientation o) {
		synchronized (area) {
			if (Orientation.isWidthHeightSwapped(o)) {
				float cx = area.getLeft() + area.getWidth() / 2f;
				float cy = area.getTop() + area.getHeight() / 2f;
				float w = area.getHeight();
				float h = area.getWidth();
				area.setLeft(cx - w / 2f);
				area.setTop(cy - h / 2f);
				area.setWidth(w);
				area.setHeight(h);
			}
			area.setRotation(((area.getRotation() + Orientation.getRotation(o)) % 360 + 360) % 360);
		}
	}

	/**
	 * Sets the image matrix so that the image of the given size covers the whole area, centered,
	 * its overhang cut off.
	 */
	public static void scale_cropCenter(Dimension imageSize, AreaImage image) {
		Area area = image.getArea();
		float w = area.getWidth();
		float h = area.getHeight();
		float iw = imageSize.getWidth();
		float ih = imageSize.getHeight();
		if (iw <= 0 || ih <= 0) {
			image.setImageMatrix(Data.matrixCreateIdentity());
			return;
		}
		float s = Math.max(w / iw, h / ih);
		float tx = (w - iw * s) / 2f;
		float ty = (h - ih * s) / 2f;
		image.setImageMatrix(new float[]{s, 0, tx, 0, s, ty, 0, 0, 1});
	}

	/**
	 * Places the area's image centered and cropped as {@link #scale_cropCenter}; an empty area, or
	 * an image whose size cannot be read, gets the identity matrix.
	 */
	public static void resetMatrixSafely(AreaImage image, ImgDimProvider provider) {
		if (image.getImage() == null) {
			image.setImageMatrix(Data.matrixCreateIdentity());
			return;
		}
		try {
			scale_cropCenter(provider.getRotImageSize(image.getImage()), image);
		} catch (Exception e) {
			LoggerFactory.getLogger(UtilWDYPPM.class).warn("cannot read the size of {}", image.getImage(), e);
			image.setImageMatrix(Data.matrixCreateIdentity());
		}
	}

	/**
	 * Writes the bounds of the rotated area, in group coordinates, into the rectangle.
	 */
	public static void calculateBoundingBox(Area area, RectF boundingBox) {
		synchronized (area) {
			boundingBox.set(area.getLeft(), area.getTop(), area.getLeft() + area.getWidth(), area.getTop() + area.getHeight());
			if (area.getRotation() % 360 != 0) {
				Matrix m = new Matrix();
				m.setRotate(area.getRotation(), boundingBox.centerX(), boundingBox.centerY());
				m.mapRect(boundingBox);
			}
		}
	}

	public static void calculateBoundingBox(Area area, com.brilaro.wdg.RectF boundingBox) {
		RectF r = new RectF();
		calculateBoundingBox(area, r);
		boundingBox.set(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * The area's rectangle grown to hold its decoration's overlay. The overlay is placed relative
	 * to the area by the given rectangle, or by the area's own when null; without an overlay the
	 * area's rectangle is returned.
	 */
	public static Rect enlargeAreaForDecoration(Area area, Rect relativeRect) {
		synchronized (area) {
			float l = area.getLeft();
			float t = area.getTop();
			float w = area.getWidth();
			float h = area.getHeight();
			Rect rel = relativeRect;
			if (rel == null && area.hasAbstraction(AreaDecoration.class)) {
				AreaDecoration d = area.getAbstraction(AreaDecoration.class);
				if (d.getOverlay() != null) {
					rel = d.getOverlayRelativeRect();
				}
			}
			if (rel == null) {
				return new Rect(l, t, w, h);
			}
			float ol = l + rel.getLeft() * w;
			float ot = t + rel.getTop() * h;
			float or = ol + rel.getWidth() * w;
			float ob = ot + rel.getHeight() * h;
			float nl = Math.min(l, ol);
			float nt = Math.min(t, ot);
			return new Rect(nl, nt, Math.max(l + w, or) - nl, Math.max(t + h, ob) - nt);
		}
	}
}
