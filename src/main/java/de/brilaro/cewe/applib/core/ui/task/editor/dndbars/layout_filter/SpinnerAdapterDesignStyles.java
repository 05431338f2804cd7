/*
 * Shows a fixed array of filter options as spinner rows, each a padded TextView with the option's
 * display name; positions serve as item ids.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The layout filter's style spinner: one row per filter option, by its name.
 */
public class SpinnerAdapterDesignStyles extends BaseAdapter {
	private final FilterOption[] mOptions;

	public SpinnerAdapterDesignStyles(FilterOption[] options) {
		mOptions = options;
	}

	@Override
	public int getCount() {
		return mOptions.length;
	}

	@Override
	public FilterOption getItem(int position) {
		return mOptions[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A convert view is reused only when it is a TextView; padding and text are set again on
		// every call, so recycled rows show current values.
		final TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		final int padding = UIProperties.GetPadding();
		row.setPadding(padding, padding, padding, padding);
		row.setText(mOptions[position].getDisplayName());
		return row;
	}
}
