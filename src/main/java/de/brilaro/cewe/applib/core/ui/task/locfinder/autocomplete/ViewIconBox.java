/*
 * Wraps one child view in a horizontal row behind an icon and hands the child back through
 * getChild. The icon keeps its own size, and the child fills the rest of the row's width.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * A box holding one child view (e.g. a search field) behind a search icon.
 */
public class ViewIconBox<V extends View> extends LinearLayout {

	private final V mChild;

	public ViewIconBox(Context context, V child) {
		super(context);
		mChild = child;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The 8 dp is converted to pixels and applied only left and right. This leaves the row's
		// height to its content.
		int pad = UIProperties.dipToPix(8);
		setPadding(pad, 0, pad, 0);
		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.ic_map_mylocation);
		addView(icon);
		// A width of 0 with weight 1 makes the child take all width the icon leaves over.
		addView(child, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public V getChild() {
		return mChild;
	}
}
