/*
 * Draws a drop section's face across its bounds: a translucent black rectangle, a square icon
 * centred as a block together with one text line, the inner text over the icon and the outer text
 * below it. The text setters and setAlpha and setColorFilter all call invalidateSelf so the host
 * redraws.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The face of a drop section (see {@link ViewDragTargets}): an icon in the middle with a text on
 * it (inner) and a text under it (outer), on a dimmed background.
 */
public class DropTargetBg extends Drawable {
	private final Drawable mIcon;
	private final Paint mBgPaint = new Paint();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mInnerText = "";
	private String mOuterText = "";

	public DropTargetBg(Context context, int iconRes) {
		mIcon = ContextCompat.getDrawable(context, iconRes);
		// Alpha 0x99 on black; setAlpha scales from this value rather than replacing it.
		mBgPaint.setColor(0x99000000);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(UIProperties.dipToPix(14));
	}

	public void setInnerText(String text) {
		// Null becomes empty, so draw never passes null to drawText.
		mInnerText = text == null ? "" : text;
		invalidateSelf();
	}

	public void setOuterText(String text) {
		mOuterText = text == null ? "" : text;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		final Rect b = getBounds();
		canvas.drawRect(b, mBgPaint);
		final float lineHeight = mTextPaint.getFontSpacing();
		// the icon takes half the smaller side, the outer text goes below it
		int size = Math.min(b.width(), b.height()) / 2;
		int left = b.centerX() - size / 2;
		// Centres the icon plus one text line as a block, e.g. 200x100 bounds with 20px spacing
		// gives size 50 and top = centerY - 35.
		int top = (int) (b.centerY() - (size + lineHeight) / 2);
		if (mIcon != null) {
			mIcon.setBounds(left, top, left + size, top + size);
			mIcon.draw(canvas);
		}
		// The baseline sits a third of a line below the icon's middle, so the text looks
		// vertically centred on it.
		canvas.drawText(mInnerText, b.centerX(), top + size / 2f + lineHeight / 3, mTextPaint);
		canvas.drawText(mOuterText, b.centerX(), top + size + lineHeight, mTextPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Scales the background's own alpha, e.g. 255 keeps 0x99 (153) and 128 gives 76 by integer
		// division.
		mBgPaint.setAlpha(alpha * 0x99 / 255);
		mTextPaint.setAlpha(alpha);
		if (mIcon != null) {
			mIcon.setAlpha(alpha);
		}
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// The background paint gets no filter, so the dimming keeps its colour.
		mTextPaint.setColorFilter(colorFilter);
		if (mIcon != null) {
			mIcon.setColorFilter(colorFilter);
		}
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
