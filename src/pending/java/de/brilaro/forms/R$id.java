package de.brilaro.forms;

/**
 * aapt resource id. The value must match the generated resource table.
 */
public final class R$id {
	// aapt resource identifier type: id
	public static final int _fr_paint_accessor_tag = 2131427356;
}
