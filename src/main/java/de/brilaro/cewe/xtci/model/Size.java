package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The size of an article in mm, and for prints the densities it is produced at, in dots per 1/10
 * mm: the production density and the lower one an image still prints brilliantly at (0: not
 * given).
 */
@Root(name = "size")
public class Size {

	@Attribute
	private float width;

	@Attribute
	private float height;

	@Attribute
	private int dotsPermm;

	@Attribute
	private int dpmmYellow;

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getDotsPermm() {
		return dotsPermm;
	}

	public void setDotsPermm(int dotsPermm) {
		this.dotsPermm = dotsPermm;
	}

	public int getDpmmYellow() {
		return dpmmYellow;
	}

	public void setDpmmYellow(int dpmmYellow) {
		this.dpmmYellow = dpmmYellow;
	}
}
