package de.brilaro.cewe.applib.core.ui.model;

import com.brilaro.wdg.ITypeface;

import de.brilaro.html.BlockElement;

/**
 * The text style dropped onto a text area in the editor: font, size in points, colour and
 * alignment. While dragging, the colour may follow the background unless it is final.
 */
public class FontSettings {
	public ITypeface typeface;
	public float size;
	public int color;
	/** the colour is kept even on a multi-colour background */
	public boolean isColorFinal;
	public BlockElement.InlineElementLayouter.Mode modeAlignment;
}
