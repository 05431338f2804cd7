/*
 * Holds a button in one of three states: setViewState enables it only for ENABLED and, for
 * DISABLED_LOADING, spins a CircularProgressDrawable left of the text, which the other states stop
 * and remove.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * A button that can be enabled, disabled, or disabled while it shows a spinning indicator for a
 * running request.
 */
public class ButtonWithLoadingIndicator extends AppCompatButton {
	public enum ViewState {
		ENABLED,
		DISABLED,
		DISABLED_LOADING
	}

	private ViewState mViewState = ViewState.ENABLED;
	/**
	 * Built at the first loading state and reused after that, so its colour and size follow the
	 * text as it was then.
	 */
	private CircularProgressDrawable mProgress;

	public ButtonWithLoadingIndicator(Context context) {
		super(context);
	}

	public ButtonWithLoadingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonWithLoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ViewState getViewState() {
		return mViewState;
	}

	public void setViewState(ViewState state) {
		mViewState = state;
		// Both disabled states block clicks; only the spinner tells them apart.
		setEnabled(state == ViewState.ENABLED);
		if (state == ViewState.DISABLED_LOADING) {
			if (mProgress == null) {
				mProgress = new CircularProgressDrawable(getContext());
				mProgress.setStyle(CircularProgressDrawable.DEFAULT);
				mProgress.setColorSchemeColors(getCurrentTextColor());
				// getTextSize is in pixels, so 14 px text gives round(21.0), a 21 px square.
				int size = Math.round(getTextSize() * 1.5f);
				mProgress.setBounds(0, 0, size, size);
			}
			setCompoundDrawables(mProgress, null, null, null);
			mProgress.start();
		} else if (mProgress != null) {
			mProgress.stop();
			setCompoundDrawables(null, null, null, null);
		}
	}
}
