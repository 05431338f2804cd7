/*
 * Shows a list of photo counts as spinner rows; getItem returns the count itself, and each row's
 * text comes from a plural resource chosen by that count.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

import java.util.List;

/**
 * The layout filter's photo count spinner: the numbers of photos per page that layouts offer.
 */
public class SpinnerAdapterPhotocounts extends BaseAdapter {
	private final Context mContext;
	/**
	 * Kept as passed, not copied; getCounts returns this same list.
	 */
	private final List<Integer> mCounts;

	public SpinnerAdapterPhotocounts(Context context, List<Integer> counts) {
		mContext = context;
		mCounts = counts;
	}

	public List<Integer> getCounts() {
		return mCounts;
	}

	@Override
	public int getCount() {
		return mCounts.size();
	}

	@Override
	public Integer getItem(int position) {
		return mCounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// New rows are built with the stored context rather than the parent's.
		final TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		final int padding = UIProperties.GetPadding();
		row.setPadding(padding, padding, padding, padding);
		final int count = mCounts.get(position);
		// The count is passed twice: once to choose the plural form, once as the number printed,
		// e.g. 1 picks the singular text showing "1".
		row.setText(mContext.getResources().getQuantityString(R.plurals.editor_layout_photos_per_page, count, count));
		return row;
	}
}
