package de.brilaro.cewe.wdyppm.v1;

/**
 * What every abstraction of an area offers: the area itself and its placement, which the
 * abstraction hands on to the area.
 */
public interface AreaBase {

	Area getArea();

	void setLeft(float dpi);

	void setTop(float dpi);

	void setWidth(float dpi);

	void setHeight(float dpi);

	void setRotation(int dpi);

	void setZ(int dpi);

	boolean isEmpty();

	/** Sets the emptiness of the underlying area. */
	default void setEmpty(boolean empty) {
		getArea().getData().setEmpty(empty);
	}
}
