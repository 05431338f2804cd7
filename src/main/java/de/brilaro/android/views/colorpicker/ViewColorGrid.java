package de.brilaro.android.views.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.BaseAdapter;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;

import java.util.List;

/**
 * The given colors as a grid of swatches; tapping one selects (frames) it and tells the listener.
 */
@SuppressLint("ViewConstructor")
public class ViewColorGrid extends GridView {

	public interface ViewColorGridListener {
		/**
		 * @param position        the tapped swatch
		 * @param availableColors the number of colors in the grid
		 * @param color           the tapped color
		 */
		void onColorChanged(int position, int availableColors, int color);
	}

	private final List<Integer> mColors;
	private int mSelected;
	private ViewColorGridListener mListener;

	/**
	 * @param selectedColor framed at first if it is among the colors
	 */
	public ViewColorGrid(Context context, List<Integer> colors, int selectedColor) {
		super(context);
		mColors = colors;
		mSelected = colors.indexOf(selectedColor);
		final int size = UIProperties.dipToPix(36);
		final int spacing = UIProperties.dipToPix(4);
		setColumnWidth(size);
		setNumColumns(AUTO_FIT);
		setHorizontalSpacing(spacing);
		setVerticalSpacing(spacing);
		setStretchMode(STRETCH_SPACING_UNIFORM);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mColors.size();
			}

			@Override
			public Object getItem(int position) {
				return mColors.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View v = convertView != null ? convertView : new View(getContext());
				v.setLayoutParams(new LayoutParams(size, size));
				final GradientDrawable swatch = new GradientDrawable();
				swatch.setColor(mColors.get(position));
				if (position == mSelected) {
					swatch.setStroke(spacing, Color.DKGRAY);
				} else {
					swatch.setStroke(1, Color.LTGRAY);
				}
				v.setBackground(swatch);
				return v;
			}
		});
		setOnItemClickListener((parent, view, position, id) -> {
			selectColor(position);
			if (mListener != null) {
				mListener.onColorChanged(position, mColors.size(), mColors.get(position));
			}
		});
	}

	public void setListenerOnColorChanged(ViewColorGridListener listener) {
		mListener = listener;
	}

	/** Frames the swatch at position (no listener call). */
	public void selectColor(int position) {
		mSelected = position;
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}
}
