package de.brilaro.android.core.utils;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popups placed at an anchor view.
 */
public final class UtilPopup {

	/** How the popup is placed and sized. */
	public static class PopupOptions {
		/** added to the computed position, in pixels */
		public int offsetX;
		public int offsetY;
		/** width and height as parts of the screen's; 0 lets the content decide */
		public float[] screenWeight = new float[]{0f, 0f};
	}

	private UtilPopup() {
	}

	/**
	 * Shows content in a popup that a touch outside or back dismisses. The point of the anchor
	 * given by anchorGravity (e.g. TOP|CENTER_HORIZONTAL) meets the point of the popup given by
	 * popupGravity (e.g. BOTTOM|START), moved by the options' offsets.
	 */
	public static PopupWindow showCancelablePopup(View anchor, int anchorGravity, View content, int popupGravity, PopupOptions options) {
		final DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
		final int width = options.screenWeight[0] > 0 ? (int) (dm.widthPixels * options.screenWeight[0]) : ViewGroup.LayoutParams.WRAP_CONTENT;
		final int height = options.screenWeight[1] > 0 ? (int) (dm.heightPixels * options.screenWeight[1]) : ViewGroup.LayoutParams.WRAP_CONTENT;

		final PopupWindow popup = new PopupWindow(content, width, height, true);
		// no background: its callers take the popup's root view as the window (BubblePopupWindow dims behind it)
		popup.setOutsideTouchable(true);

		content.measure(View.MeasureSpec.makeMeasureSpec(width > 0 ? width : dm.widthPixels, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height > 0 ? height : dm.heightPixels, height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
		final int popupWidth = content.getMeasuredWidth();
		final int popupHeight = content.getMeasuredHeight();

		final int[] loc = new int[2];
		anchor.getLocationInWindow(loc);
		final Rect a = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
		final int layoutDirection = anchor.getLayoutDirection();

		int x = pointX(Gravity.getAbsoluteGravity(anchorGravity, layoutDirection), a.left, a.width());
		int y = pointY(anchorGravity, a.top, a.height());
		// move the popup so that its point lies there
		x -= pointX(Gravity.getAbsoluteGravity(popupGravity, layoutDirection), 0, popupWidth);
		y -= pointY(popupGravity, 0, popupHeight);

		popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x + options.offsetX, y + options.offsetY);
		return popup;
	}

	private static int pointX(int gravity, int left, int width) {
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.RIGHT:
				return left + width;
			case Gravity.CENTER_HORIZONTAL:
				return left + width / 2;
			default:
				return left;
		}
	}

	private static int pointY(int gravity, int top, int height) {
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.BOTTOM:
				return top + height;
			case Gravity.CENTER_VERTICAL:
				return top + height / 2;
			default:
				return top;
		}
	}
}
