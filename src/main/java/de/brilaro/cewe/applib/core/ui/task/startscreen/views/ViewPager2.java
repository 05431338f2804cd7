package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's pager for horizontally paged content (start screen, print editor); subclasses adjust
 * how it takes touch events.
 */
public class ViewPager2 extends ViewPager {

	public ViewPager2(Context context) {
		super(context);
	}

	public ViewPager2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
