package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IMatrix;

import de.brilaro.core.math.Vec2f;

/**
 * Matrix and size arithmetic of print production; matrices are concatenated like
 * IMatrix.preConcat (the argument is applied first).
 */
public class UtilWdgMath {

	/**
	 * Concatenates a matrix given in the coordinates of another size (the print's matrix, in the
	 * size of its construction manual) as if it were given in the coordinates of size.
	 */
	public static void matrixConcatOtherDensity(IMatrix target, Vec2f size, IMatrix other, Vec2f otherSize) {
		float sx = size.getX() / otherSize.getX();
		float sy = size.getY() / otherSize.getY();
		float[] m = new float[9];
		other.getValues(m);
		// S * M * S^-1 with S scaling from the other size to this one
		float[] c = {
				m[0], m[1] * sx / sy, m[2] * sx,
				m[3] * sy / sx, m[4], m[5] * sy,
				m[6] / sx, m[7] / sy, m[8]};
		concat(target, c);
	}

	/**
	 * Concatenates the scaling that makes src cover dst (keeping its aspect ratio), centered on dst.
	 */
	public static void matrixFitOutsideCenter(IMatrix target, Vec2f src, Vec2f dst) {
		float s = Math.max(dst.getX() / src.getX(), dst.getY() / src.getY());
		concat(target, new float[]{
				s, 0, (dst.getX() - src.getX() * s) / 2f,
				0, s, (dst.getY() - src.getY() * s) / 2f,
				0, 0, 1});
	}

	/**
	 * The size scaled (keeping its aspect ratio) to fit inside max.
	 */
	public static Vec2f dimFitInside(Vec2f size, Vec2f max) {
		float s = Math.min(max.getX() / size.getX(), max.getY() / size.getY());
		return size.mul(s);
	}

	/**
	 * The scale that makes size fit inside max (keeping its aspect ratio).
	 */
	public static float scaleFitInside(Vec2f size, Vec2f max) {
		return Math.min(max.getX() / size.getX(), max.getY() / size.getY());
	}

	/**
	 * The scale that makes size cover min (keeping its aspect ratio).
	 */
	public static float scaleFitOutside(Vec2f size, Vec2f min) {
		return Math.max(min.getX() / size.getX(), min.getY() / size.getY());
	}

	/**
	 * The size scaled (keeping its aspect ratio) to cover min.
	 */
	public static Vec2f dimFitOutside(Vec2f size, Vec2f min) {
		return size.mul(scaleFitOutside(size, min));
	}

	// target = target * m
	private static void concat(IMatrix target, float[] m) {
		float[] t = new float[9];
		target.getValues(t);
		float[] r = new float[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				r[row * 3 + col] = t[row * 3] * m[col] + t[row * 3 + 1] * m[3 + col] + t[row * 3 + 2] * m[6 + col];
			}
		}
		target.setValues(r);
	}
}
