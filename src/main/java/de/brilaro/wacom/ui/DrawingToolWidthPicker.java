/*
 * Lays out a horizontal row: a 48dp preview view and a slider that sets the shared pen's width.
 * The slider's 0-based progress maps to width progress+1, so 0..MAX_WIDTH-1 gives 1..MAX_WIDTH.
 * Each change writes the pen and redraws the preview.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.ui.util.PointDraw;

/**
 * Picks the pen width from 1 to MAX_WIDTH with a slider, previewing the pen's dot beside it.
 */
public class DrawingToolWidthPicker extends LinearLayout {

	public static final int MAX_WIDTH = 40;

	private final PenSettings mPen;
	private final PointDraw mPreviewDrawable;
	private final View mPreview;

	public DrawingToolWidthPicker(Context context, PenSettings pen) {
		super(context);
		mPen = pen;
		setOrientation(HORIZONTAL);

		mPreviewDrawable = new PointDraw(context, 0, pen);
		mPreview = new View(context);
		mPreview.setBackground(mPreviewDrawable);
		int size = UIProperties.dipToPix(48f);
		addView(mPreview, new LayoutParams(size, size));

		SeekBar bar = new SeekBar(context);
		bar.setMax(MAX_WIDTH - 1);
		// The pen's current width is clamped into range for the start position: width 4 gives
		// progress 3, 0 gives 0, and 100 gives MAX_WIDTH-1. The pen itself does not change until
		// the slider moves, because the listener is attached afterwards.
		bar.setProgress(Math.max(1, Math.min(MAX_WIDTH, pen.getWidth())) - 1);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mPen.setWidth(progress + 1);
				// Redraws the preview so its background drawable is painted again after the width
				// changes.
				mPreview.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Zero width with weight 1 lets the slider fill the space the preview leaves.
		addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}
}
