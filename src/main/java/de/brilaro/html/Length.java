package de.brilaro.html;

/**
 * A CSS length: its raw type (1 point, 2 percent, 3 pixel, see {@link Unit}) and value, and the size
 * in layout pixels that measure computes from them.
 */
public class Length {
	private int mType = 3;
	private float mValue;
	private float mLayoutSize;

	public int getType() {
		return mType;
	}

	public float getValue() {
		return mValue;
	}

	public void setRawValue(int type, float value) {
		mType = type;
		mValue = value;
	}

	public float getLayoutSize() {
		return mLayoutSize;
	}

	public void setLayoutSize(float layoutSize) {
		mLayoutSize = layoutSize;
	}

	/**
	 * Takes the property's value when the style has it: "12pt", "50%", "10px" or a plain number
	 * (pixels). A value that does not parse leaves the length as it was.
	 */
	public void parse(SimpleCSSInlineParser css, String property) {
		String v = css.getCSSProperties().get(property);
		if (v == null) {
			return;
		}
		v = v.trim().toLowerCase();
		int type = 3;
		if (v.endsWith("pt")) {
			type = 1;
			v = v.substring(0, v.length() - 2);
		} else if (v.endsWith("%")) {
			type = 2;
			v = v.substring(0, v.length() - 1);
		} else if (v.endsWith("px")) {
			v = v.substring(0, v.length() - 2);
		}
		try {
			setRawValue(type, Float.parseFloat(v.trim()));
		} catch (NumberFormatException ignored) {
		}
	}
}
