package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.event_boxes;

import de.brilaro.xml.serializer.reflection.Attribute;

/**
 * A page of an event box, in millimetres, with its bleed (outside the cut) and safe margins
 * (inside the cut).
 */
public class Page {

	@Attribute
	private float width;
	@Attribute
	private float height;
	@Attribute
	private float bleedMarginHorizontal;
	@Attribute
	private float bleedMarginVertical;
	@Attribute
	private float safeMarginHorizontal;
	@Attribute
	private float safeMarginVertical;

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getBleedMarginHorizontal() {
		return bleedMarginHorizontal;
	}

	public float getBleedMarginVertical() {
		return bleedMarginVertical;
	}

	public float getSafeMarginHorizontal() {
		return safeMarginHorizontal;
	}

	public float getSafeMarginVertical() {
		return safeMarginVertical;
	}
}
