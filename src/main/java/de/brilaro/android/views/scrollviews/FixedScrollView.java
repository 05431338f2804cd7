package de.brilaro.android.views.scrollviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The vertical scroll view of the start screens; its children read its measured height to size
 * themselves to one screen.
 */
public class FixedScrollView extends ScrollView {

	public FixedScrollView(Context context) {
		super(context);
	}

	public FixedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
