package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * A mask and an overlay laid over an area's content, each placed relative to the area.
 */
public interface AreaDecoration {

	void setMask(Id mask);

	Id getMask();

	void setMaskRatio(float ratio);

	float getMaskRatio();

	void setMaskRelativeRect(Rect maskRelativeRect);

	Rect getMaskRelativeRect();

	void setOverlay(Id svg);

	Id getOverlay();

	void setOverlayRatio(float ratio);

	float getOverlayRatio();

	void setOverlayRelativeRect(Rect relativeRect);

	Rect getOverlayRelativeRect();

	Rect getOriginRelativeRect();

	void setOriginRelativeRect(Rect originRelativeRect);
}
