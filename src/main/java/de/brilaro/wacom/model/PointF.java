package de.brilaro.wacom.model;

/**
 * A point of a drawing, in the drawing's coordinates.
 */
public class PointF {
	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
