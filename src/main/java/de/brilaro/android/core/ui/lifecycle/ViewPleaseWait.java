package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;

/**
 * A spinner with a "please wait" line below it, centered in the view.
 */
public class ViewPleaseWait extends LinearLayout {

	private final TextView mText;

	public ViewPleaseWait(Context context) {
		this(context, UIProperties.dipToPix(48), UIProperties.dipToPix(48), 14);
	}

	/**
	 * @param spinnerWidth  width of the spinner in pixels
	 * @param spinnerHeight height of the spinner in pixels
	 * @param textSizeSp    size of the text in sp
	 */
	public ViewPleaseWait(Context context, int spinnerWidth, int spinnerHeight, int textSizeSp) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		ProgressBar spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		addView(spinner, new LayoutParams(spinnerWidth, spinnerHeight));
		mText = new TextView(context);
		mText.setText(R.string.please_wait);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		mText.setGravity(Gravity.CENTER);
		addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setTextColor(int color) {
		mText.setTextColor(color);
	}
}
