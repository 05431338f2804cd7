package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An auto-complete field that asks for suggestions only once the user paused typing, so each key
 * press does not start a place query.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	private static final long DELAY_MS = 500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mPending;

	public DelayAutoCompleteTextView(Context context) {
		super(context);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (mPending != null) {
			mHandler.removeCallbacks(mPending);
		}
		mPending = () -> DelayAutoCompleteTextView.super.performFiltering(text, keyCode);
		mHandler.postDelayed(mPending, DELAY_MS);
	}
}
