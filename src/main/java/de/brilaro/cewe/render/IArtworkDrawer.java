package de.brilaro.cewe.render;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Draws the artwork of a product around one group of its project: behind the group's content (the
 * paper, shadows) and over it (what the cut takes away). The artwork may reach beyond the cut rect by
 * the paddings, in the group's units.
 */
public interface IArtworkDrawer {

	/**
	 * How the bleed beyond the cut line shows.
	 */
	enum ClippingMode {
		/** the bleed shows as rendered */
		NONE,
		/** the bleed beyond the cut line is cleared */
		TRANSPARENT
	}

	/**
	 * The group the next draws are for, and the rotation (degrees) the project shows it in.
	 */
	void setProjectGroup(GroupId groupId, int projectRotation);

	float getPaddingLeft();

	float getPaddingTop();

	float getPaddingRight();

	float getPaddingBottom();

	/**
	 * Draws behind the group's content; left, top, width and height give the area the group is drawn in.
	 */
	void drawBackground(ICanvas canvas, RectF bleed, RectF cut, float left, float top, float width, float height);

	/**
	 * Draws over the group's content; left, top, width and height give the area the group is drawn in.
	 */
	void drawForeground(ICanvas canvas, RectF bleed, RectF cut, float left, float top, float width, float height);
}
