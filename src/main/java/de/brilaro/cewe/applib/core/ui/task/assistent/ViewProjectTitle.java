/*
 * Base view for typing a project title: editTextTitle's text is read and written as the selected
 * information, and the soft keyboard is closed on Enter or when the view detaches. A subclass must
 * assign editTextTitle before any method here runs.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.text.UtilText;

public abstract class ViewProjectTitle extends AS_Title {

	protected EditText		editTextTitle;

	public ViewProjectTitle(Context context) {
		super(context);
	}

	@Override
	public String getSelectedInformation() {
		// Null or blank text yields null rather than an empty string, and any other text is
		// returned untrimmed.
		CharSequence text = editTextTitle.getText();
		if (text != null && !UtilText.isBlank(text.toString())) {
			return text.toString();
		}
		return null;
	}

	@Override
	public void setHintText(String text) {
		editTextTitle.setHint(text);
	}

	@Override
	public void setSelectedInformation(String text) {
		editTextTitle.setText(text);
	}

	@Override
	public void closeKeyboard() {
		UtilsAndroid.closeKeyboard(getContext(), editTextTitle.getWindowToken());
	}

	@Override
	protected void onDetachedFromWindow() {
		closeKeyboard();
		super.onDetachedFromWindow();
	}

	public void setOnKeyboardGoListener(final View.OnClickListener clickListener) {
		editTextTitle.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event != null) {
					// Only ACTION_DOWN of Enter counts, so one press runs the listener once;
					// returning true consumes the key, while other keys return false and reach the
					// EditText.
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						if (clickListener != null) {
							clickListener.onClick(editTextTitle);
						}
						closeKeyboard();
						return true;
					}
				}
				return false;
			}
		});
	}

	protected boolean isKeyboardShown() {
		final View activityRootView = getRootView();
		final Rect r = new Rect();

		activityRootView.getWindowVisibleDisplayFrame(r);
		DisplayMetrics dm = activityRootView.getResources().getDisplayMetrics();
		final long heightDiff = activityRootView.getBottom() - r.bottom;
		// More than 128 dp of the root view hidden below the visible frame counts as an open
		// keyboard; at density 2.0 the limit is 256 px, so root and visible bottoms of 1920 and
		// 1200 give 720 and true.
		return heightDiff > 128 * dm.density;
	}
}
