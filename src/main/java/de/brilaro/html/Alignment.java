package de.brilaro.html;

import java.util.Locale;

/**
 * The alignment of a block's text: the mode of the 3x3 grid or JUSTIFY, written in the align
 * attribute as the mode's name in lower case with dashes ("top-left", "center", "justify").
 */
public class Alignment {
	private BlockElement.InlineElementLayouter.Mode mMode = BlockElement.InlineElementLayouter.Mode.TOP_LEFT;

	public BlockElement.InlineElementLayouter.Mode getMode() {
		return mMode;
	}

	public void setMode(BlockElement.InlineElementLayouter.Mode mode) {
		mMode = mode;
	}

	/**
	 * An empty or unknown value keeps the mode.
	 */
	public void parse(String align) {
		if (align == null || align.isEmpty()) {
			return;
		}
		try {
			mMode = BlockElement.InlineElementLayouter.Mode.valueOf(align.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
		} catch (IllegalArgumentException ignored) {
		}
	}

	@Override
	public String toString() {
		return mMode.name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
