/*
 * Builds and lays out a render tree from DOM elements. InlineTextFactory turns a tag's text into
 * word elements and its br tags into line breaks, each carrying the style inherited down from its
 * enclosing elements. measure must run over the tree before layout, because layout reads the
 * widths and font metrics that measure stores on each word and line break. layout either stacks
 * child blocks top to bottom with their margins or, for a paragraph, has InlineElementLayouter
 * break the words into aligned lines. draw then paints each word at its bounds and baseline, and
 * move shifts a whole subtree.
 */
package de.brilaro.html;

import android.graphics.Paint;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.core.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A block of the render tree: either a stack of blocks (the document) or a paragraph whose inline
 * text is broken into lines. Positions are in layout pixels of the engine's canvas rectangle.
 */
public class BlockElement implements FormatableElement {
	/**
	 * Values returned by getType; isParagraph treats a block as a paragraph as soon as one child
	 * reports anything other than TYPE_BLOCK.
	 */
	public static final int TYPE_BLOCK = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_LINE_BREAK = 3;

	final Element mElement;
	/**
	 * Children must be either all blocks or all InlineText and LineBreak: the stack branch of
	 * layout casts every child to BlockElement, and the paragraph layouter casts every
	 * non-LineBreak to InlineText.
	 */
	private final List<FormatableElement> mElements;
	private final RenderStyle mStyle;
	/**
	 * Set by layout and shifted by move; a parent stack reads its bottom to place the next
	 * sibling.
	 */
	private final RectF mBounds = new RectF();

	public BlockElement(Element element, List<FormatableElement> elements, RenderStyle style) {
		mElement = element;
		mElements = elements;
		mStyle = style;
	}

	/**
	 * What the blocks need from the engine while they are measured and laid out.
	 */
	public interface LayoutContext {
		IGraphics getGraphics();

		RectF getCanvasRect();

		float convert(float value, Unit from, Unit to);
	}

	/**
	 * A block with no children counts as a stack, not a paragraph.
	 */
	private boolean isParagraph() {
		for (FormatableElement e : mElements) {
			if (e.getType() != TYPE_BLOCK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Must run before layout: it resolves this style's lengths through the context and lets every
	 * word and line break store its paint width and font metrics; children of other types are
	 * skipped.
	 */
	public void measure(LayoutContext ctx) {
		mStyle.measure(ctx);
		for (FormatableElement e : mElements) {
			if (e instanceof BlockElement) {
				((BlockElement) e).measure(ctx);
			} else if (e instanceof InlineText) {
				((InlineText) e).measure(ctx);
			} else if (e instanceof LineBreak) {
				((LineBreak) e).measure(ctx);
			}
		}
	}

	/**
	 * A stack places each child below the previous one, inset by the child's own left and right
	 * margins; rect.bottom does not limit the children, it only sets the free space used for
	 * vertical alignment.
	 */
	public void layout(RectF rect) {
		if (isParagraph()) {
			InlineElementLayouter.layout(this, rect);
			return;
		}
		float y = rect.top;
		for (FormatableElement e : mElements) {
			BlockElement b = (BlockElement) e;
			LengthRect m = b.mStyle.getSurroundData().margin;
			// Margins of neighbours add up: the previous bottom margin plus this top margin, with
			// no collapsing.
			y += b.getMarginTop();
			b.layout(new RectF(rect.left + m.left.getLayoutSize(), y, rect.right - m.right.getLayoutSize(), rect.bottom));
			y = b.getBounds().bottom + b.getMarginBottom();
		}
		mBounds.set(rect.left, rect.top, rect.right, y);
		// the vertical part of the (first paragraph's) alignment places the stack in the rectangle
		InlineElementLayouter.Mode mode = mElements.isEmpty() ? mStyle.getAlignment().getMode()
				: ((BlockElement) mElements.get(0)).mStyle.getAlignment().getMode();
		// Example: a rect 400 high whose content ends 100 below its top leaves 300 free; CENTER
		// has factor 0.5, so the stack moves down 150. Content taller than the rect gives negative
		// free space.
		float free = rect.height() - (y - rect.top);
		float dy = free * InlineElementLayouter.verticalFactor(mode);
		// move shifts this block's bounds and, through each child's move, every word's bounds and
		// baseline.
		if (dy != 0) {
			move(0, dy);
		}
	}

	@Override
	public int getType() {
		return TYPE_BLOCK;
	}

	@Override
	public float getMarginTop() {
		return mStyle.getSurroundData().margin.top.getLayoutSize();
	}

	@Override
	public float getMarginBottom() {
		return mStyle.getSurroundData().margin.bottom.getLayoutSize();
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}

	@Override
	public void draw(ICanvas aCanvas) {
		// Only words paint anything; blocks delegate to their children and line breaks draw
		// nothing.
		for (FormatableElement e : mElements) {
			e.draw(aCanvas);
		}
	}

	@Override
	public void move(float xoff, float yoff) {
		mBounds.set(mBounds.left + xoff, mBounds.top + yoff, mBounds.right + xoff, mBounds.bottom + yoff);
		for (FormatableElement e : mElements) {
			e.move(xoff, yoff);
		}
	}

	/**
	 * Makes the paragraph blocks of the tags: each text run becomes words in the style of its
	 * element, br a line break.
	 */
	public static class InlineTextFactory {

		/**
		 * The tag's style first inherits from the parent and then parses the tag on top. All
		 * inline descendants are flattened into one list, so nested b or font tags give words in
		 * their own style but no blocks of their own.
		 */
		public BlockElement createBlockFromTag(LayoutContext ctx, Element tag, RenderStyle parentStyle) {
			RenderStyle style = new RenderStyle(ctx.getGraphics());
			style.inherit(parentStyle);
			style.parse(tag);
			List<FormatableElement> elements = new ArrayList<>();
			collect(ctx, tag, style, elements);
			return new BlockElement(tag, elements, style);
		}

		/**
		 * Walks child nodes in document order. Text and CDATA are split at whitespace into words,
		 * br becomes a LineBreak in the current style, and other elements recurse with a style
		 * derived from this one. Other node types are dropped.
		 */
		private void collect(LayoutContext ctx, Element element, RenderStyle style, List<FormatableElement> out) {
			NodeList nl = element.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
					String text = n.getNodeValue();
					boolean space = false;
					int start = -1;
					// c runs up to text.length() inclusive so that a word reaching the end of the
					// text is closed by that virtual whitespace position.
					for (int c = 0; c <= text.length(); c++) {
						boolean ws = c == text.length() || Character.isWhitespace(text.charAt(c));
						if (ws && start >= 0) {
							// Example: in "a b", a starts at 0 with no whitespace before it, so
							// spaceBefore is false; b follows a space, so it is true.
							out.add(new InlineText(text.substring(start, c), style, space || (start > 0)));
							start = -1;
							space = false;
						} else if (!ws && start < 0) {
							start = c;
						}
						// space records whitespace seen since the last word closed; the virtual
						// end position does not count, so text ending in a word leaves it false.
						if (ws && c < text.length()) {
							space = true;
						}
					}
					// Text ending in whitespace marks the last word collected so far, possibly
					// from an earlier node, as followed by a space. For example, "a " before
					// <b>b</b> still gives a gap between a and b.
					if (space && !out.isEmpty() && out.get(out.size() - 1) instanceof InlineText) {
						((InlineText) out.get(out.size() - 1)).mSpaceAfter = true;
					}
				} else if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) n;
					// br is matched case-insensitively and its own children are ignored.
					if (el.getTagName().equalsIgnoreCase("br")) {
						out.add(new LineBreak(style));
						continue;
					}
					RenderStyle child = new RenderStyle(ctx.getGraphics());
					child.inherit(style);
					child.parse(el);
					collect(ctx, el, child, out);
				}
			}
		}
	}

	/**
	 * Breaks a paragraph's inline elements into lines that fit its width and aligns them.
	 */
	public static class InlineElementLayouter {

		/**
		 * The first nine constants form a 3x3 grid read row by row: ordinal / 3 is the row (top,
		 * middle, bottom) and ordinal % 3 is the column. JUSTIFY lies outside the grid and counts
		 * as top-left, so the order of the constants matters.
		 */
		public enum Mode {
			TOP_LEFT,
			TOP,
			TOP_RIGHT,
			LEFT,
			CENTER,
			RIGHT,
			BOTTOM_LEFT,
			BOTTOM,
			BOTTOM_RIGHT,
			JUSTIFY
		}

		// 0 top, 0.5 middle, 1 bottom
		static float verticalFactor(Mode mode) {
			if (mode == Mode.JUSTIFY) {
				return 0;
			}
			// Integer division comes first: BOTTOM_RIGHT, ordinal 8, gives 8 / 3 = 2, so 1.0;
			// LEFT, ordinal 3, gives 0.5.
			return (mode.ordinal() / 3) * 0.5f;
		}

		// 0 left, 0.5 centre, 1 right
		static float horizontalFactor(Mode mode) {
			if (mode == Mode.JUSTIFY) {
				return 0;
			}
			// TOP_RIGHT, ordinal 2, gives 2 % 3 = 2, so 1.0; CENTER, ordinal 4, gives 0.5.
			return (mode.ordinal() % 3) * 0.5f;
		}

		/**
		 * Places the paragraph's elements in lines inside the rectangle.
		 */
		static void layout(BlockElement block, RectF rect) {
			// The first pass breaks elements into lines and the second sizes each line and places
			// its words. Alignment comes from the paragraph's own style, not from each word's
			// style.
			Mode mode = block.mStyle.getAlignment().getMode();
			float width = rect.width();
			List<List<FormatableElement>> lines = new ArrayList<>();
			List<FormatableElement> line = new ArrayList<>();
			float x = 0;
			InlineText prev = null;
			for (FormatableElement e : block.mElements) {
				// A br closes the current line and stays in it as the line's last element, so the
				// line takes the br's height and counts as a last line for justification.
				if (e instanceof LineBreak) {
					line.add(e);
					lines.add(line);
					line = new ArrayList<>();
					x = 0;
					prev = null;
					continue;
				}
				InlineText t = (InlineText) e;
				// The gap is the previous word's space width when whitespace separated the two
				// words on either side; words with no whitespace between them touch.
				float gap = prev != null && (t.mSpaceBefore || prev.mSpaceAfter) ? prev.mSpaceWidth : 0;
				// A word wraps only when the line already holds a word, so a word wider than the
				// paragraph sits alone and overflows. Example: width 100, x 80, gap 5, word 20
				// gives 105 > 100, so the word starts a new line.
				if (prev != null && x + gap + t.mWidth > width) {
					lines.add(line);
					line = new ArrayList<>();
					x = 0;
					gap = 0;
				}
				// A gap of 0 marks the first word of a line or a word glued to its neighbour; the
				// placing pass relies on this.
				t.mGap = gap;
				line.add(t);
				x += gap + t.mWidth;
				prev = t;
			}
			// A trailing br has already closed its line; a paragraph with no elements gets no
			// lines and zero height.
			if (!line.isEmpty()) {
				lines.add(line);
			}

			float y = rect.top;
			for (int l = 0; l < lines.size(); l++) {
				List<FormatableElement> ln = lines.get(l);
				float ascent = 0;
				float descent = 0;
				float used = 0;
				int gaps = 0;
				for (int i = 0; i < ln.size(); i++) {
					FormatableElement e = ln.get(i);
					if (e instanceof InlineText) {
						InlineText t = (InlineText) e;
						ascent = Math.max(ascent, t.mAscent);
						descent = Math.max(descent, t.mDescent);
						used += (i == 0 ? 0 : t.mGap) + t.mWidth;
						// used sums the words and the inner gaps; gaps counts the places where
						// justification may add space.
						gaps += i == 0 || t.mGap == 0 ? 0 : 1;
					} else {
						ascent = Math.max(ascent, ((LineBreak) e).mAscent);
						descent = Math.max(descent, ((LineBreak) e).mDescent);
					}
				}
				// Lines that end the paragraph or end with a br keep their natural spacing under
				// JUSTIFY.
				boolean lastLine = l == lines.size() - 1 || ln.get(ln.size() - 1) instanceof LineBreak;
				// Example: width 300, used 240 and 3 gaps give 20 extra per gap, so the last word
				// ends exactly at the right edge.
				float extra = mode == Mode.JUSTIFY && !lastLine && gaps > 0 ? (width - used) / gaps : 0;
				// Free width times the horizontal factor gives the offset: RIGHT with width 300
				// and used 240 starts at left + 60.
				float lx = rect.left + (width - used) * horizontalFactor(mode);
				// All words share one baseline under the tallest ascent; the line's height is the
				// largest ascent plus the largest descent, which may come from different words.
				float baseline = y + ascent;
				for (int i = 0; i < ln.size(); i++) {
					if (ln.get(i) instanceof InlineText) {
						InlineText t = (InlineText) ln.get(i);
						if (i > 0 && t.mGap > 0) {
							lx += t.mGap + extra;
						}
						t.mBounds.set(lx, baseline - t.mAscent, lx + t.mWidth, baseline + t.mDescent);
						t.mBaseline = baseline;
						lx += t.mWidth;
					}
				}
				y += ascent + descent;
			}
			// The paragraph spans the full width and ends below its last line; a parent stack
			// continues from this bottom.
			block.mBounds.set(rect.left, rect.top, rect.right, y);
		}
	}

	/**
	 * A word of a paragraph in the style of its element.
	 */
	static class InlineText implements FormatableElement {
		final String mText;
		final RenderStyle mStyle;
		final boolean mSpaceBefore;
		/**
		 * Not final: collect sets it afterwards when whitespace follows the word, even in a later
		 * text node.
		 */
		boolean mSpaceAfter;
		final RectF mBounds = new RectF();
		IPaint mPaint;
		float mWidth;
		/**
		 * The layouter uses the previous word's space width as the gap before the next word.
		 */
		float mSpaceWidth;
		float mAscent;
		float mDescent;
		float mGap;
		float mBaseline;

		InlineText(String text, RenderStyle style, boolean spaceBefore) {
			mText = text;
			mStyle = style;
			mSpaceBefore = spaceBefore;
		}

		/**
		 * FontMetrics gives ascent as a negative offset above the baseline, so it is stored
		 * negated as a positive height.
		 */
		void measure(LayoutContext ctx) {
			mStyle.measure(ctx);
			mPaint = mStyle.createPaint(ctx);
			mWidth = mPaint.measureText(mText);
			mSpaceWidth = mPaint.measureText(" ");
			Paint.FontMetrics fm = mPaint.getTextFontMetrics(mText);
			mAscent = -fm.ascent;
			mDescent = fm.descent;
		}

		@Override
		public int getType() {
			return TYPE_TEXT;
		}

		@Override
		public float getMarginTop() {
			return 0;
		}

		@Override
		public float getMarginBottom() {
			return 0;
		}

		@Override
		public RectF getBounds() {
			return mBounds;
		}

		@Override
		public void draw(ICanvas aCanvas) {
			aCanvas.drawText(mText, mBounds.left, mBaseline, mPaint);
		}

		@Override
		public void move(float xoff, float yoff) {
			mBounds.set(mBounds.left + xoff, mBounds.top + yoff, mBounds.right + xoff, mBounds.bottom + yoff);
			mBaseline += yoff;
		}
	}

	/**
	 * A br: ends its line, which is as high as the style's font.
	 */
	static class LineBreak implements FormatableElement {
		final RenderStyle mStyle;
		float mAscent;
		float mDescent;

		LineBreak(RenderStyle style) {
			mStyle = style;
		}

		/**
		 * Metrics of the empty string give the br its height, so a line holding only a br, between
		 * two others, is still as high as the font.
		 */
		void measure(LayoutContext ctx) {
			mStyle.measure(ctx);
			Paint.FontMetrics fm = mStyle.createPaint(ctx).getTextFontMetrics("");
			mAscent = -fm.ascent;
			mDescent = fm.descent;
		}

		@Override
		public int getType() {
			return TYPE_LINE_BREAK;
		}

		@Override
		public float getMarginTop() {
			return 0;
		}

		@Override
		public float getMarginBottom() {
			return 0;
		}

		@Override
		public RectF getBounds() {
			// A br has no place; a fresh empty rect is returned on each call, and move and draw do
			// nothing.
			return new RectF();
		}

		@Override
		public void draw(ICanvas aCanvas) {
		}

		@Override
		public void move(float xoff, float yoff) {
		}
	}
}
