package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A linear layout of the app's layouts family; its LayoutParams are the linear layout's.
 */
public class LayoutLinear extends LinearLayout {

	public static class LayoutParams extends LinearLayout.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	public LayoutLinear(Context context) {
		super(context);
	}
}
