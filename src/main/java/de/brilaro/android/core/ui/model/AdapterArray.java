package de.brilaro.android.core.ui.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a list, each shown as a text line (in lists and spinners).
 */
public class AdapterArray<T> extends BaseAdapter {
	protected final Context mContext;
	private List<T> mArray;
	private float mTextSizeSp = 0;

	public AdapterArray(Context context, List<T> array) {
		mContext = context;
		mArray = array != null ? array : new ArrayList<>();
	}

	public List<T> getArray() {
		return mArray;
	}

	public void setArray(List<T> array) {
		mArray = array != null ? array : new ArrayList<>();
		notifyDataSetChanged();
	}

	/** The text size of the lines in sp; 0 keeps the text view's own. */
	public void setTextSize(float textSizeSp) {
		mTextSizeSp = textSizeSp;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public T getItem(int position) {
		return mArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Shows the item in the text view; by default its string. */
	protected void setText(T item, TextView textView, int position) {
		textView.setText(String.valueOf(item));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return line(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return line(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	private View line(int layout, int position, View convertView, ViewGroup parent) {
		final TextView tv = convertView instanceof TextView ? (TextView) convertView
				: (TextView) android.view.LayoutInflater.from(mContext).inflate(layout, parent, false);
		if (mTextSizeSp > 0) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp);
		}
		setText(getItem(position), tv, position);
		return tv;
	}
}
