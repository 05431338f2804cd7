package de.brilaro.cewe.book.DesignStyleV2;

import android.graphics.RectF;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.EnumSet;

/**
 * What a design style's rules do to single areas of a book.
 */
public final class AreaProperties {

	private static final PlaneType[] PAGE_PLANES = {PlaneType.CoverSpineBleed, PlaneType.LeftPageBleed, PlaneType.RightPageBleed, PlaneType.SinglePageBleed};

	private AreaProperties() {
	}

	/**
	 * The page plane (spine, left, right or the single page) the area's centre lies on; null for an
	 * area outside all of them.
	 */
	public static PlaneType getAreaPlaneType(Area area) {
		Group g = area.getParentGroup();
		if (g == null) {
			return null;
		}
		float cx = area.getLeft() + area.getWidth() / 2;
		float cy = area.getTop() + area.getHeight() / 2;
		for (PlaneType t : PAGE_PLANES) {
			if (g.hasPlane(t)) {
				RectF r = g.getPlaneBounds(t);
				if (r.contains(cx, cy)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Gives the text the rule's size (points), colour, alignment, weight and slant, and its font
	 * where the font is known to the graphics.
	 */
	public static void applyTextRule(AreaHtml area, Text rule) {
		if (rule == null) {
			return;
		}
		HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML(area);
		if (rule.getFontSizeDp() > 0) {
			html.setTextSize(rule.getFontSizeDp(), Unit.POINT);
		}
		html.setColor(rule.getColor());
		switch (rule.getAlign()) {
			case "center":
				html.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);
				break;
			case "right":
				html.setAlignment(BlockElement.InlineElementLayouter.Mode.RIGHT);
				break;
			default:
				html.setAlignment(BlockElement.InlineElementLayouter.Mode.LEFT);
				break;
		}
		EnumSet<HtmlTextEditorPPM.StyleFlags> flags = EnumSet.noneOf(HtmlTextEditorPPM.StyleFlags.class);
		if (rule.isBold()) {
			flags.add(HtmlTextEditorPPM.StyleFlags.BOLD);
		}
		if (rule.isItalic()) {
			flags.add(HtmlTextEditorPPM.StyleFlags.ITALIC);
		}
		html.setTextStyle(flags);
		if (rule.getFont() != null) {
			FontFamily family = AndroidGraphics.getInstance().getFontManager().getFontFamily(rule.getFont());
			if (family != null) {
				ITypeface face = family.getTypeface(rule.isBold() ? FontStyle.Weight.BOLD_WEIGHT : FontStyle.Weight.NORMAL_WEIGHT,
						rule.isItalic() ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT);
				if (face != null) {
					html.setFont(face);
				}
			}
		}
		area.setMarkup(html.getMarkup());
	}
}
