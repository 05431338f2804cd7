package de.brilaro.cewe.wdyppm.v1;


import com.brilaro.wdg.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A rectangle of a project document, by its top left corner and its size (in 1/10 mm for planes
 * and areas, relative for masks and overlays).
 */
@Root(name = "rect")
public class Rect implements Hashable, Serializable {

	@Attribute
	private float left;
	@Attribute
	private float top;
	@Attribute
	private float width;
	@Attribute
	private float height;

	public Rect() {
	}

	public Rect(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public Rect(Rect r) {
		this(r.left, r.top, r.width, r.height);
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getRight() {
		return left + width;
	}

	public float getBottom() {
		return top + height;
	}

	/** Moves the left edge; the right edge stays. */
	public void setLeft(float left) {
		width += this.left - left;
		this.left = left;
	}

	/** Moves the top edge; the bottom edge stays. */
	public void setTop(float top) {
		height += this.top - top;
		this.top = top;
	}

	/** Moves the right edge; the left edge stays. */
	public void setRight(float right) {
		width = right - left;
	}

	/** Moves the bottom edge; the top edge stays. */
	public void setBottom(float bottom) {
		height = bottom - top;
	}

	public RectF asRectF() {
		return new RectF(left, top, getRight(), getBottom());
	}

	@Override
	public void hash(HashCalculator hc) {
		hc.update(left);
		hc.update(top);
		hc.update(width);
		hc.update(height);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Rect)) {
			return false;
		}
		Rect r = (Rect) o;
		return left == r.left && top == r.top && width == r.width && height == r.height;
	}

	@Override
	public int hashCode() {
		int h = Float.floatToIntBits(left);
		h = 31 * h + Float.floatToIntBits(top);
		h = 31 * h + Float.floatToIntBits(width);
		return 31 * h + Float.floatToIntBits(height);
	}

	@Override
	public String toString() {
		return "Rect(" + left + ", " + top + ", " + width + ", " + height + ")";
	}
}
