package de.brilaro.android.core.ui.dialogs.androidstandard.progress;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The content of a task's progress dialog: a text and a bar, indeterminate until a progress is
 * known.
 */
public class ViewProgressTaskList extends LinearLayout {

	/** Whether the user may cancel the task by cancelling its dialog. */
	public enum TaskType {
		CANCELABLE,
		NOT_CANCELABLE
	}

	private final TextView mText;
	private final ProgressBar mBar;

	public ViewProgressTaskList(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = UIProperties.GetPadding() * 2;
		setPadding(pad, pad, pad, pad);
		mText = new TextView(context);
		mText.setVisibility(GONE);
		addView(mText);
		mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mBar.setMax(1000);
		mBar.setIndeterminate(true);
		addView(mBar, new LayoutParams(UIProperties.dipToPix(250), LayoutParams.WRAP_CONTENT));
	}

	public void setText(CharSequence text) {
		mText.setText(text);
		mText.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}

	/** Between 0 and 1; null makes the bar indeterminate. */
	public void setProgress(Float progress) {
		mBar.setIndeterminate(progress == null);
		if (progress != null) {
			mBar.setProgress(Math.round(Math.max(0f, Math.min(1f, progress)) * mBar.getMax()));
		}
	}
}
