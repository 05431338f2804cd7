package de.brilaro.android.views.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Free color choice: a saturation/brightness square over a hue bar (and, if wanted, a transparency
 * slider) on the left; on the right the new color above the current one and the recent colors,
 * which pick their color when tapped.
 */
@SuppressLint("ViewConstructor")
public class ViewColorPicker extends LinearLayout {
	private final float[] mHsv = new float[3];
	private final boolean mWithAlpha;
	private int mAlpha;
	private final SatValView mSatVal;
	private final HueView mHue;
	private final NewCurrentColorView mNewCurrent;
	private FavoriteColorsListView mRecent;
	private SeekBar mAlphaBar;

	/**
	 * @param recentColors the recent colors shown for a quick pick; null shows none
	 * @param color        the color picked at first
	 * @param currentColor shown below the new color for comparison
	 * @param withAlpha    whether the transparency can be picked too (else the color is opaque)
	 */
	public ViewColorPicker(Context context, RecentColorController recentColors, int color, int currentColor, boolean withAlpha) {
		super(context);
		setOrientation(HORIZONTAL);
		final int padding = UIProperties.GetPadding();
		setPadding(padding, padding, padding, padding);
		mWithAlpha = withAlpha;
		Color.colorToHSV(color, mHsv);
		mAlpha = withAlpha ? Color.alpha(color) : 255;

		final LinearLayout left = new LinearLayout(context);
		left.setOrientation(VERTICAL);
		mSatVal = new SatValView(context);
		left.addView(mSatVal, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mHue = new HueView(context);
		final LayoutParams lpHue = new LayoutParams(LayoutParams.MATCH_PARENT, UIProperties.dipToPix(32));
		lpHue.topMargin = padding;
		left.addView(mHue, lpHue);
		if (withAlpha) {
			final SeekBar alpha = new SeekBar(context);
			alpha.setMax(255);
			alpha.setProgress(mAlpha);
			mAlphaBar = alpha;
			alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						mAlpha = progress;
						onColorChanged();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			left.addView(alpha, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		final LayoutParams lpLeft = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
		lpLeft.rightMargin = UIProperties.GetMarginMin();
		addView(left, lpLeft);

		final LinearLayout right = new LinearLayout(context);
		right.setOrientation(VERTICAL);
		mNewCurrent = new NewCurrentColorView(context, getCurrentColor(), currentColor);
		right.addView(mNewCurrent, new LayoutParams(UIProperties.GetMinSize(), UIProperties.GetMinSize()));
		if (recentColors != null) {
			mRecent = new FavoriteColorsListView(context, recentColors, new FavoriteColorsListView.FavColorListener() {
				@Override
				public void setColor(int position, int color) {
					ViewColorPicker.this.setColor(color);
				}

				@Override
				public int getCurrentColor() {
					return ViewColorPicker.this.getCurrentColor();
				}

				@Override
				public void setCurrentColorViewVisibility(int visibility) {
					// the new color stays visible: it is the one being picked
				}
			});
			right.addView(mRecent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		addView(right, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** The picked color (opaque unless the transparency can be picked). */
	public int getCurrentColor() {
		return Color.HSVToColor(mAlpha, mHsv);
	}

	/** Picks the color (its transparency only where that can be picked). */
	public void setColor(int color) {
		Color.colorToHSV(color, mHsv);
		mAlpha = mWithAlpha ? Color.alpha(color) : 255;
		if (mAlphaBar != null) {
			mAlphaBar.setProgress(mAlpha);
		}
		onColorChanged();
	}

	private void onColorChanged() {
		mNewCurrent.setColor(getCurrentColor());
		if (mRecent != null) {
			mRecent.updateColors(getCurrentColor());
		}
		mSatVal.invalidate();
		mHue.invalidate();
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}

	/** Saturation grows to the right, brightness upwards, in the hue picked below. */
	private class SatValView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mMarker = new Paint(Paint.ANTI_ALIAS_FLAG);

		SatValView(Context context) {
			super(context);
			mMarker.setStyle(Paint.Style.STROKE);
			mMarker.setStrokeWidth(UIProperties.dipToPix(2));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int w = getWidth();
			final int h = getHeight();
			mPaint.setShader(null);
			mPaint.setColor(Color.HSVToColor(new float[]{mHsv[0], 1f, 1f}));
			canvas.drawRect(0, 0, w, h, mPaint);
			mPaint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, mPaint);
			mPaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, mPaint);
			mMarker.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
			canvas.drawCircle(mHsv[1] * w, (1f - mHsv[2]) * h, UIProperties.dipToPix(6), mMarker);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (getWidth() == 0 || getHeight() == 0) {
				return false;
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			mHsv[1] = clamp(event.getX() / getWidth());
			mHsv[2] = clamp(1f - event.getY() / getHeight());
			onColorChanged();
			return true;
		}
	}

	/** The hues from red (left) round to red (right). */
	private class HueView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mMarker = new Paint(Paint.ANTI_ALIAS_FLAG);

		HueView(Context context) {
			super(context);
			mMarker.setStyle(Paint.Style.STROKE);
			mMarker.setStrokeWidth(UIProperties.dipToPix(2));
			mMarker.setColor(Color.BLACK);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int w = getWidth();
			final int[] hues = new int[7];
			for (int i = 0; i < hues.length; i++) {
				hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
			}
			mPaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, getHeight(), mPaint);
			final float x = mHsv[0] / 360f * w;
			canvas.drawRect(x - 2, 0, x + 2, getHeight(), mMarker);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (getWidth() == 0) {
				return false;
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			mHsv[0] = clamp(event.getX() / getWidth()) * 360f;
			onColorChanged();
			return true;
		}
	}
}
