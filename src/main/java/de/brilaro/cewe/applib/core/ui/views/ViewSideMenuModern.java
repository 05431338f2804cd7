package de.brilaro.cewe.applib.core.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.model.IOnClickRunnable;

import java.util.List;

/**
 * The side menu: a header (e.g. its close button) over the menu entries, scrolling if they do not
 * fit. Disabled entries show faded and do nothing.
 */
@SuppressLint("ViewConstructor")
public class ViewSideMenuModern extends ScrollView {

	public ViewSideMenuModern(Context context, View header, List<IOnClickRunnable> items) {
		super(context);
		setBackgroundColor(Color.WHITE);
		setFillViewport(true);
		final LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		if (header != null) {
			list.addView(header);
		}
		for (IOnClickRunnable item : items) {
			final View v = item.createView(context);
			final boolean enabled = item.isEnabled();
			v.setEnabled(enabled);
			// a disabled entry shows its own readable disabled colours (no alpha over the whole row)
			v.setOnClickListener(enabled ? view -> item.onClick() : null);
			v.setClickable(enabled);
			list.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
