package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The tool bar above the user interface states. Respected in layout (the default), the states
 * are laid out below it; otherwise it lies over them.
 */
public class UIToolBar extends Toolbar {
	private boolean mRespectInLayout = true;

	public UIToolBar(Context context) {
		super(context);
	}

	public UIToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UIToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public boolean isRespectInLayout() {
		return mRespectInLayout;
	}

	public void setRespectInLayout(boolean respectInLayout) {
		if (mRespectInLayout != respectInLayout) {
			mRespectInLayout = respectInLayout;
			if (getParent() != null) {
				getParent().requestLayout();
			}
		}
	}
}
