/*
 * Style for one element. parse reads the inline style and align attributes into font, alignment
 * and margins, and inherit copies alignment, font color, family, weight, size and anti-alias from
 * a parent. HTMLEngine calls inherit before parse, so the element's own values replace inherited
 * ones. measure must run before createPaint, because the paint's text size is the font's layout
 * size.
 */
package de.brilaro.html;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.core.lang.NotYetImplementedException;

import org.w3c.dom.Element;

/**
 * The RenderStyle holds the style information for a particular element.
 */
public class RenderStyle {
	private Font font;

	private StyleSurroundData surroundData = new StyleSurroundData();
	private Alignment alignment = new Alignment();
	private boolean mUseAntiAlias = true;
	private IGraphics mGraphics;
	// buffer
	private Element mElement;

	public RenderStyle(IGraphics graphics) {
		mGraphics = graphics;
		font = new Font(graphics);
	}

	public void parse(Element element) {

		// Kept so that setAlignment can write back to the align attribute; calling setAlignment
		// before parse leaves no element to write to.
		mElement = element;
		SimpleCSSInlineParser cssctx = new SimpleCSSInlineParser();
		cssctx.parse(element, element.getAttribute("style"));

		BlockElement.InlineElementLayouter.Mode mode = BlockElement.InlineElementLayouter.Mode.TOP;

		String tag = element.getTagName().toLowerCase();

		if (tag.equals("div") || tag.equals("p") || tag.equals("table")) {
		}

		String valign = cssctx.getCSSProperties().get("vertical-align");
		if (valign != null) {
			if (valign.toLowerCase().equals("middle")) {
				mode = BlockElement.InlineElementLayouter.Mode.CENTER;
			} else {
				mode = BlockElement.InlineElementLayouter.Mode.TOP;
			}
		}

		alignment.parse(element.getAttribute("align"));

		font.parse(cssctx);

		surroundData.margin.left.parse(cssctx, "margin-left");
		surroundData.margin.top.parse(cssctx, "margin-top");
		surroundData.margin.right.parse(cssctx, "margin-right");
		surroundData.margin.bottom.parse(cssctx, "margin-bottom");

	}

	/**
	 * Type 3 lengths pass through unchanged, type 1 is converted from points to pixels by the
	 * context, and any other type throws NotYetImplementedException. With HTMLEngine as the
	 * context, a type 1 value of 10 becomes 10 × 3.527778 = 35.27778.
	 */
	protected static float calcLayoutSize(BlockElement.LayoutContext ctx, Length length) {
		int type = length.getType();
		switch (type) {
		case 3:
			return length.getValue();
		case 1:
			return ctx.convert(length.getValue(), Unit.POINT, Unit.PIXEL);
		default:
			throw new NotYetImplementedException();
		}
	}

	/**
	 * Sets a layout size on the font size and all four margins in array order; an unsupported type
	 * throws partway through, and the earlier entries keep their new sizes.
	 */
	public void measure(BlockElement.LayoutContext ctx) {
		Length[] target = new Length[] { getFont().getSize(),
				getSurroundData().margin.top, getSurroundData().margin.left,
				getSurroundData().margin.bottom,
				getSurroundData().margin.right, };
		for (Length t : target) {
			t.setLayoutSize(calcLayoutSize(ctx, t));
		}

	}

	public IPaint createPaint(BlockElement.LayoutContext stackCtx) {
		IPaint paint = mGraphics.createPaint();
		paint.setAntiAlias(mUseAntiAlias);
		paint.setColor(getFont().getColor().getColor());
		paint.setTypeface(getFont().getTypeface());
		paint.setSubpixelText(true);
		if (getFont().getTextDecoration().isUnderline()) {
			paint.setUnderlineText(true);
		}
		paint.setTextSize(getFont().getSize().getLayoutSize());
		return paint;
	}

	public void inherit(RenderStyle parentState) {
		if (parentState == null)
			return;

		alignment.setMode(parentState.alignment.getMode());
		font.getColor().setColorModelOnly(parentState.font.getColor().getColor());
		font.getFontFamily().setNameModelOnly(parentState.font.getFontFamily().getName());
		font.getFontWeight().setWeightModelOnly(parentState.font.getFontWeight().getWeight());
		// Only the raw type and value are copied, not the layout size, so this style needs its own
		// measure call.
		font.getSize().setRawValue(parentState.font.getSize().getType(), parentState.font.getSize().getValue());
		mUseAntiAlias = parentState.mUseAntiAlias;

	}

	public StyleSurroundData getSurroundData() {
		return surroundData;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(BlockElement.InlineElementLayouter.Mode mode) {
		alignment.setMode(mode);
		mElement.setAttribute("align", alignment.toString());
	}

	public Font getFont() {
		return font;
	}

	public void setAntiAlias(boolean antiAlias) {
		mUseAntiAlias = antiAlias;

	}

}
