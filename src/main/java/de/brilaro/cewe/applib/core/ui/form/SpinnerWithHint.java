/*
 * Stacks a 12sp hint text above a full-width spinner in a vertical layout. The other methods pass
 * straight through to the spinner. The hint is set from a string or a resource id.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.util.TypedValue;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * A spinner with its label (the hint) in small text above it.
 */
public class SpinnerWithHint extends LinearLayout {
	private final TextView mHint;
	private final Spinner mSpinner;

	public SpinnerWithHint(Context context) {
		// With only a Context constructor, the view can be built in code but not inflated from a
		// layout file.
		super(context);
		setOrientation(VERTICAL);
		mHint = new AppCompatTextView(context);
		mHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mHint.setTextColor(getResources().getColor(R.color.text_color_standard_hint));
		mHint.setPadding(UIProperties.dipToPix(3), 0, 0, 0);
		mSpinner = new AppCompatSpinner(context);
		// Added before the spinner, so the hint sits above it.
		addView(mHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHint(CharSequence hint) {
		mHint.setText(hint);
	}

	public void setHint(int hintRes) {
		mHint.setText(hintRes);
	}

	public void setAdapter(SpinnerAdapter adapter) {
		mSpinner.setAdapter(adapter);
	}

	public void setSelection(int position) {
		mSpinner.setSelection(position);
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		mSpinner.setOnItemSelectedListener(listener);
	}

	/**
	 * Null while the spinner has no selection, for example with an empty adapter.
	 */
	public Object getSelectedItem() {
		return mSpinner.getSelectedItem();
	}
}
