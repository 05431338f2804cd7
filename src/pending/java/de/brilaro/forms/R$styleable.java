package de.brilaro.forms;

/**
 * aapt styleable array with an index constant into it.
 */
public final class R$styleable {
	// aapt resource identifier type: [I
	public static final int[] FormRow_Layout = new int[] { 2130969202 };
	// aapt resource identifier type: int
	public static final int FormRow_Layout_layout_minVisibleLength = 0;
}
