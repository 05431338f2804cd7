package de.brilaro.cewe.resources;

/**
 * A colour of the resources (a one-colour background): its id, ARGB value and place in the colour
 * table.
 */
public class CWColor {
	private final String id;
	private final int color;
	private final int order;

	public CWColor(String id, int color, int order) {
		this.id = id;
		this.color = color;
		this.order = order;
	}

	public String getId() {
		return id;
	}

	public int getColor() {
		return color;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Whether light text reads better on it: its luminance (ITU-R BT.601) is below the middle.
	 */
	public boolean isColorDark() {
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		return 0.299 * r + 0.587 * g + 0.114 * b < 128;
	}
}
