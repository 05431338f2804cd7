/*
 * Builds a vertical panel: a row of colour buttons plus an eraser toggle, with the width picker
 * below. All of them write into the one PenSettings passed in. Picking a colour also leaves eraser
 * mode, both in the pen and on the toggle, so the two never disagree.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import de.brilaro.wacom.model.PenSettings;

/**
 * The pen's tools: a few colours, an eraser toggle and the width picker. They change the one
 * PenSettings the drawing area draws with.
 */
public class DrawingToolbar {

	private static final int[] COLORS = {Color.BLACK, Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.WHITE};

	private final PenSettings mPen;
	private final LinearLayout mMainLayout;

	public DrawingToolbar(Context context, PenSettings pen) {
		mPen = pen;
		mMainLayout = new LinearLayout(context);
		mMainLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout colors = new LinearLayout(context);
		ToggleButton eraser = new ToggleButton(context);
		for (int color : COLORS) {
			Button b = new Button(context);
			b.setBackgroundColor(color);
			// Each lambda captures its own loop colour. Unchecking the toggle also fires its
			// listener, which sets eraser to false again.
			b.setOnClickListener(v -> {
				mPen.setColor(color);
				mPen.setEraser(false);
				eraser.setChecked(false);
			});
			colors.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		// The toggle starts from the pen's state. Its listener is set afterwards, so this initial
		// setChecked does not write the pen.
		eraser.setChecked(pen.isEraser());
		eraser.setOnCheckedChangeListener((v, checked) -> mPen.setEraser(checked));
		colors.addView(eraser);
		mMainLayout.addView(colors);
		mMainLayout.addView(new DrawingToolWidthPicker(context, pen));
	}

	public PenSettings getPen() {
		return mPen;
	}

	public View getMainLayout() {
		return mMainLayout;
	}
}
