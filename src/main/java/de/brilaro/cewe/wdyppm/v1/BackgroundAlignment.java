package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.wdg.android.AndroidGraphics;

import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Where a background narrower or wider than its plane is placed.
 */
public enum BackgroundAlignment {
	LEFT,
	RIGHT,
	CENTER,
	CENTER2,
	CROP_CENTER_SINGLE_PAGE;

	/**
	 * The matrix (3x3, row by row) that moves the background image, laid over the whole area, to
	 * its place: scaled to cover the area with its own aspect ratio, aligned to the area's left or
	 * right edge or centred, and centred vertically. Without a readable image size the image stays
	 * laid over the area (identity).
	 */
	public float[] getInnerMatrix(DataSourcePool dsp, AreaProductionBackground background) {
		float[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
		Area area = background.getArea();
		Id id = background.getBackground();
		if (area == null || id == null || area.getWidth() <= 0 || area.getHeight() <= 0) {
			return m;
		}
		Result<Dimension, DecErr> size = UtilBitmap.getRotatedDimension(AndroidGraphics.getInstance(), dsp, id, null, false);
		if (size.hasErr() || size.get().getWidth() <= 0 || size.get().getHeight() <= 0) {
			return m;
		}
		float aw = area.getWidth();
		float ah = area.getHeight();
		float iw = size.get().getWidth();
		float ih = size.get().getHeight();
		float scale = Math.max(aw / iw, ah / ih);
		float dw = iw * scale;
		float dh = ih * scale;
		float dx;
		switch (this) {
			case LEFT:
				dx = 0;
				break;
			case RIGHT:
				dx = aw - dw;
				break;
			default:
				dx = (aw - dw) / 2;
				break;
		}
		m[0] = dw / aw;
		m[2] = dx;
		m[4] = dh / ah;
		m[5] = (ah - dh) / 2;
		return m;
	}

	/**
	 * Parses a stored name; null or an unknown name gives null.
	 */
	public static BackgroundAlignment fromString(String s) {
		if (s == null) {
			return null;
		}
		for (BackgroundAlignment v : values()) {
			if (v.name().equals(s)) {
				return v;
			}
		}
		return null;
	}
}
