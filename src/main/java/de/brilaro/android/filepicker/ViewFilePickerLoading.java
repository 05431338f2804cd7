/*
 * Shows a loading overlay driven by named tags. Each tag gets a TagState in an insertion-ordered
 * map. Enabling a tag, setting its progress or removing it calls update, which rebuilds
 * visibility, spinner and text from the visible tags. enabledLoadingTimeout holds a tag back for
 * SHOW_DELAY_MS, so short loads never flash the overlay. The map is unsynchronized and the delayed
 * task runs on the main looper, so all calls must come from the main thread.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The loading view of the file picker: a spinner and the progress of the loads, over the picker
 * while any tag is on (see {@link IFilePickerLoadingViewControl}). Must be used on the main thread.
 */
public class ViewFilePickerLoading extends FrameLayout implements IFilePickerLoadingViewControl {
	static final long SHOW_DELAY_MS = 300;

	private static final class TagState {
		boolean showSpinner;
		boolean showProgress;
		boolean visible;
		String progressText;
	}

	private final Map<String, TagState> mTags = new LinkedHashMap<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ProgressBar mSpinner;
	private final TextView mText;

	public ViewFilePickerLoading(Context context) {
		super(context);
		// Being clickable, the overlay consumes taps instead of letting them reach views behind
		// it.
		setClickable(true);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		mSpinner = new ProgressBar(context);
		mSpinner.setIndeterminate(true);
		content.addView(mSpinner);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		content.addView(mText);
		addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Hidden until some tag becomes visible.
		setVisibility(GONE);
	}

	public void setLoadingDrawable(Drawable drawable) {
		setBackground(drawable);
	}

	public void setTextColor(int color) {
		mText.setTextColor(color);
	}

	@Override
	public void enabledLoading(String tag, boolean showSpinner, boolean showProgress) {
		// Re-enabling a tag replaces its state, dropping any progress text it had.
		TagState state = put(tag, showSpinner, showProgress);
		state.visible = true;
		update();
	}

	@Override
	public void enabledLoadingTimeout(String tag, boolean showSpinner, boolean showProgress) {
		final TagState state = put(tag, showSpinner, showProgress);
		mHandler.postDelayed(() -> {
			// The identity check turns a stale timer into a no-op: if the tag was disabled or
			// re-enabled before the delay ends, the map no longer holds this state. Example:
			// enable with timeout at 0 ms and disable at 100 ms, and at 300 ms nothing shows.
			if (mTags.get(tag) == state) {
				state.visible = true;
				update();
			}
		}, SHOW_DELAY_MS);
	}

	private TagState put(String tag, boolean showSpinner, boolean showProgress) {
		TagState state = new TagState();
		state.showSpinner = showSpinner;
		state.showProgress = showProgress;
		// Replacing an existing key keeps its place in the LinkedHashMap, so its progress line
		// stays where it was.
		mTags.put(tag, state);
		return state;
	}

	@Override
	public void disableLoading(String tag) {
		mTags.remove(tag);
		update();
	}

	@Override
	public boolean isLoadingEnabled(String tag) {
		return mTags.containsKey(tag);
	}

	@Override
	public void setProgress(String tag, float progress, long processedDTOs) {
		TagState state = mTags.get(tag);
		if (state == null) {
			return;
		}
		// A non-negative progress is a fraction shown as a percentage, e.g. 0.425 gives "43 %". A
		// negative one shows the count of processed items instead, e.g. -1 with 17 gives "17".
		state.progressText = progress >= 0 ? Math.round(progress * 100) + " %" : String.valueOf(processedDTOs);
		update();
	}

	/**
	 * Whether the view shows now (some tag is on and past its delay).
	 */
	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}

	private void update() {
		boolean visible = false;
		boolean spinner = false;
		StringBuilder text = new StringBuilder();
		// A tag still in its delay adds nothing. The overlay shows once any tag is visible, with
		// the spinner if any visible tag asked for it and one text line per visible tag that shows
		// progress.
		for (TagState state : mTags.values()) {
			if (!state.visible) {
				continue;
			}
			visible = true;
			spinner |= state.showSpinner;
			if (state.showProgress && state.progressText != null) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(state.progressText);
			}
		}
		setVisibility(visible ? VISIBLE : GONE);
		mSpinner.setVisibility(spinner ? VISIBLE : GONE);
		mText.setText(text);
	}
}
