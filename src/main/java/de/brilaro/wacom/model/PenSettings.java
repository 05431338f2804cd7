package de.brilaro.wacom.model;

import android.graphics.Color;

/**
 * The pen the next stroke is drawn with: colour, width (1 to the width picker's maximum) and
 * whether it erases.
 */
public class PenSettings {
	private int mColor = Color.BLACK;
	private int mWidth = 4;
	private boolean mEraser;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public boolean isEraser() {
		return mEraser;
	}

	public void setEraser(boolean eraser) {
		mEraser = eraser;
	}
}
