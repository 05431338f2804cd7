package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;

/**
 * A bar of the editor at the bottom of the page for the selected area (e.g. its font settings);
 * subclasses fill it and learn when it shows and hides.
 */
public class ViewMenuBar extends LinearLayout {

	public ViewMenuBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.editor_menubar_background));
		setVisibility(GONE);
	}

	/** A view already in the bar stays as it is (a bar's content view adds itself while it is built). */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child.getParent() != this) {
			super.addView(child, index, params);
		}
	}

	public void show() {
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			onShow();
		}
	}

	public void hide() {
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
			onHide();
		}
	}

	public boolean isMenuBarShown() {
		return getVisibility() == VISIBLE;
	}

	/** The bar became visible (e.g. read the selected area now). */
	protected void onShow() {
	}

	/** The bar went away (e.g. keep the changes made in it). */
	protected void onHide() {
	}
}
