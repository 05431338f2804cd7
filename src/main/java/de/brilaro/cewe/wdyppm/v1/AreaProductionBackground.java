package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * The background of a page or double page as it goes to production.
 */
public interface AreaProductionBackground extends AreaBase {

	Id getBackground();

	void setBackground(Id id);

	void setMulticolorHue(BackgroundHue hue);

	BackgroundHue getMulticolorHue();

	void setMulticolorFading(BackgroundFading fading);

	BackgroundFading getMulticolorFading();

	BackgroundAlignment getAlignment();

	void setAlignment(BackgroundAlignment alignment);

	BackgroundRotation getRotation();

	void setRotation(BackgroundRotation rotation);

	int getBackgroundColor();

	void setBackgroundColor(int color);
}
