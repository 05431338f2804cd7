package de.brilaro.android.views.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The recent colors of a RecentColorController as a column of swatches; tapping one picks it. The
 * current color is framed, and while it is among them the separate current color view is hidden.
 */
@SuppressLint("ViewConstructor")
public class FavoriteColorsListView extends LinearLayout {

	public interface FavColorListener {
		void setColor(int position, int color);

		int getCurrentColor();

		void setCurrentColorViewVisibility(int visibility);
	}

	private final RecentColorController mController;
	private final FavColorListener mListener;

	public FavoriteColorsListView(Context context, RecentColorController controller, FavColorListener listener) {
		super(context);
		setOrientation(VERTICAL);
		mController = controller;
		mListener = listener;
		updateColors(listener.getCurrentColor());
	}

	/** Shows the controller's colors again, framing currentColor. */
	public void updateColors(int currentColor) {
		removeAllViews();
		final List<Integer> colors = mController.getColors();
		final int size = UIProperties.dipToPix(32);
		final int margin = UIProperties.dipToPix(4);
		for (int i = 0; i < colors.size(); i++) {
			final int position = i;
			final int color = colors.get(i);
			final GradientDrawable swatch = new GradientDrawable();
			swatch.setColor(color);
			if (color == currentColor) {
				swatch.setStroke(margin / 2, Color.DKGRAY);
			}
			final View v = new View(getContext());
			v.setBackground(swatch);
			v.setOnClickListener(view -> mListener.setColor(position, color));
			final LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			addView(v, lp);
		}
		mListener.setCurrentColorViewVisibility(colors.contains(currentColor) ? View.GONE : View.VISIBLE);
	}
}
