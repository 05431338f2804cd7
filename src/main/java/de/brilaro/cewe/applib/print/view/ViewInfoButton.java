package de.brilaro.cewe.applib.print.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A small icon button laid over a print (e.g. a warning of too few pixels) that tells more when
 * tapped.
 */
public class ViewInfoButton extends ImageButton {

	public ViewInfoButton(Context context, int iconResId, Runnable onClick) {
		super(context);
		setImageResource(iconResId);
		setBackground(null);
		setOnClickListener(v -> onClick.run());
	}

	/**
	 * Adds the button to the parent's top right corner.
	 */
	public static ViewInfoButton addWarningButtonToParent(ViewGroup parent, int iconResId, Runnable onClick) {
		ViewInfoButton button = new ViewInfoButton(parent.getContext(), iconResId, onClick);
		int size = UIProperties.dipToPix(48);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
		lp.gravity = Gravity.TOP | Gravity.END;
		parent.addView(button, lp);
		return button;
	}
}
