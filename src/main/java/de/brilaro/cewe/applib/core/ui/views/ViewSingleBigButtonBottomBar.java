package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A bar at the bottom with one big action button, shown or hidden as needed. The button is as
 * wide as the bar, or at most maxWidth.
 */
public class ViewSingleBigButtonBottomBar extends FrameLayout {
	private final Button mButton;

	public ViewSingleBigButtonBottomBar(Context context) {
		this(context, 0);
	}

	/**
	 * @param maxWidth the button's largest width in pixels, 0 for the full width
	 */
	public ViewSingleBigButtonBottomBar(Context context, int maxWidth) {
		super(context);
		final int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);
		setBackgroundColor(0xFFFFFFFF);
		mButton = new Button(context);
		final LayoutParams lp = new LayoutParams(maxWidth > 0 ? maxWidth : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(mButton, lp);
		setVisibility(GONE);
	}

	public void setText(CharSequence text) {
		mButton.setText(text);
	}

	public void setOnClickActionButton(View.OnClickListener listener) {
		mButton.setOnClickListener(listener);
	}

	public void setBarBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
