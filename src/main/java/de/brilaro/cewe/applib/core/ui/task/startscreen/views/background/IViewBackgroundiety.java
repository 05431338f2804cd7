package de.brilaro.cewe.applib.core.ui.task.startscreen.views.background;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

/**
 * A background made of tiles that follows a scroll position.
 */
public interface IViewBackgroundiety {

	/**
	 * How the background changes from one tile to the next: sliding along or cross-fading.
	 */
	enum SwitchType {
		MOVE, FADE
	}

	/**
	 * How a tile covers the view: FIT_OUTSIDE fills it completely (cropping), FIT_INSIDE shows the
	 * whole tile.
	 */
	enum ScaleType {
		FIT_OUTSIDE, FIT_INSIDE
	}

	void destroy();

	void setScroll(float posX, float posY);

	float getInternalScrollX();

	float getInternalScrollY();

	void setImage(int drawableIdTopLeft, int x, int y, int tilesX, int tilesY, boolean fullsize);

	void setImage(Bitmap bmp, int x, int y, int tilesX, int tilesY, boolean fullsize);

	void setSwitchType(SwitchType switchType, int centerOffX, int centerOffY, int rectWidth, int rectHeight);

	void setSwitchType(SwitchType switchType);

	void setScaleMode(ScaleType scaleType);

	boolean setTileOffset(int x, int y);

	int getTileOffsetX();

	int getTileOffsetY();

	RectF getBackgroundRect();

	View getView();
}
