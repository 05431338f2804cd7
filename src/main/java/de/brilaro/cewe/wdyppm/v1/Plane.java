/*
 * Stores one border rectangle of a group, typed by a PlaneType, as an XML attribute and element.
 * The constructors fill only the inset; the type is set afterwards through setId, and is, hash and
 * toString read it.
 */
package de.brilaro.cewe.wdyppm.v1;

import android.graphics.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A rectangle of a group that marks a border (bleed, cut, safe) of a page, in 1/10 mm of the
 * group.
 */
@Root(name = "plane")
public class Plane implements Hashable, Serializable {

	@Attribute
	private PlaneType id;

	@Element
	private Rect inset;

	/**
	 * For unmarshalling.
	 */
	Plane() {
	}

	/**
	 * The inset keeps left, top, width and height, e.g. a RectF from (10, 20) to (110, 70) gives
	 * 10, 20, 100, 50.
	 */
	public Plane(RectF r) {
		inset = new Rect(r.left, r.top, r.width(), r.height());
	}

	public Plane(com.brilaro.wdg.RectF r) {
		inset = new Rect(r.left, r.top, r.width(), r.height());
	}

	static Plane createCopy(Plane p) {
		Plane t = new Plane();
		t.id = p.id;
		// A new Rect is built from the original inset instead of taking over its reference.
		t.inset = new Rect(p.inset);
		return t;
	}

	public PlaneType getId() {
		return id;
	}

	void setId(PlaneType id) {
		this.id = id;
	}

	/**
	 * Delegates to the type's categories, so a SinglePageCut plane answers true for both FULL and
	 * CUT.
	 */
	public boolean is(PlaneCategory category) {
		return id.is(category);
	}

	public Rect getInset() {
		return inset;
	}

	public float getWidth() {
		return inset.getWidth();
	}

	public float getHeight() {
		return inset.getHeight();
	}

	@Override
	public void hash(HashCalculator hc) {
		hc.update(id.name());
		hc.update(inset);
	}

	@Override
	public String toString() {
		return "Plane(" + id + ", " + inset + ")";
	}
}
