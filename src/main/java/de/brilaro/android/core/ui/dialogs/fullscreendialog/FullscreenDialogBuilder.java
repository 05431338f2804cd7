/*
 * Collects a dialog's settings through chained setters and builds a FullscreenDialog from them in
 * create(). create() inflates the toolbar into a platform dialog that uses the theme set in the
 * context's theme attribute. It wires the back and ok clicks, wraps the content in a padded frame
 * and, unless turned off, a scroll view. It then stacks the bar above the content or lays it over
 * the content, and sizes the window. The click handlers read mBackListener, mNextListener and
 * mAutoDismiss only when clicked, so later setter calls on the builder still change how those
 * clicks behave.
 */
package de.brilaro.android.core.ui.dialogs.fullscreendialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.core.math.Vec2i;

/**
 * Builds {@link FullscreenDialog}s: the toolbar layout (back button, title, ok button) above the
 * content. The back button closes the dialog as cancelled, the ok button as done, unless auto
 * dismiss is off.
 */
public class FullscreenDialogBuilder {
	private final Context mContext;
	private CharSequence mTitle;
	private final View mContent;
	private final int mGravity;
	private final DialogBuilderContent.SizeSpec mSizeSpec;
	/**
	 * When false, or when mWrapContent is true, create() makes the window wrap its content or take
	 * the size spec's size instead of filling the screen.
	 */
	private final boolean mAlwaysFullscreen;
	private OnClickListener mBackListener;
	private OnClickListener mNextListener;
	private Dialog.ListenerOnDismiss<FullscreenDialog> mOnDismiss;
	private boolean mCancelable = true;
	/**
	 * Either this or a back listener makes create() show the back arrow and the close word.
	 */
	private boolean mCancelButtonVisible;
	private boolean mAutoDismiss = true;
	private boolean mScroll = true;
	private boolean mWrapContent;
	private boolean mRespectToolbar = true;
	private View mCustomOkButton;
	/**
	 * String resource id for the ok button's label; create() uses it only when there is no custom
	 * ok button and a next listener is set.
	 */
	private int mTextOk = R.string.button_ok;
	private int mPadL, mPadT, mPadR, mPadB;

	private FullscreenDialogBuilder(Context context, CharSequence title, View content, int gravity, DialogBuilderContent.SizeSpec sizeSpec, boolean alwaysFullscreen) {
		mContext = context;
		mTitle = title;
		mContent = content;
		mGravity = gravity;
		mSizeSpec = sizeSpec;
		mAlwaysFullscreen = alwaysFullscreen;
		mPadL = mPadT = mPadR = mPadB = UIProperties.GetPadding();
	}

	/**
	 * A dialog covering the screen on every device.
	 *
	 * @param gravity  how the content is placed, 0 for the default
	 * @param sizeSpec bounds of the content, or null
	 */
	public static FullscreenDialogBuilder buildAlwaysFullscreenDialog(Context context, CharSequence title, View content, int gravity, DialogBuilderContent.SizeSpec sizeSpec) {
		return new FullscreenDialogBuilder(context, title, content, gravity, sizeSpec, true);
	}

	/**
	 * Covers the screen on smartphones; on tablets the dialog takes the size the size spec gives.
	 */
	public static FullscreenDialogBuilder buildOptionalFullscreenDialog(Context context, CharSequence title, View content, int gravity, DialogBuilderContent.SizeSpec sizeSpec) {
		// A tablet gets alwaysFullscreen false and wrap content true, and a smartphone gets the
		// reverse. So by default only tablets reach the size spec branch in create(), unless
		// setFullScreenModeToWrapContent(true) is called later.
		FullscreenDialogBuilder b = new FullscreenDialogBuilder(context, title, content, gravity, sizeSpec, !UIProperties.IsScreenTablet());
		b.mWrapContent = UIProperties.IsScreenTablet();
		return b;
	}

	public FullscreenDialogBuilder setTitle(TextRes title) {
		// The text is resolved from the resource right away, with the builder's context.
		mTitle = title.getText(mContext);
		return this;
	}

	public FullscreenDialogBuilder setBackButtonListener(OnClickListener listener) {
		mBackListener = listener;
		return this;
	}

	public FullscreenDialogBuilder setNextButtonListener(OnClickListener listener) {
		mNextListener = listener;
		return this;
	}

	public FullscreenDialogBuilder setOnDismissListener(Dialog.ListenerOnDismiss<FullscreenDialog> listener) {
		mOnDismiss = listener;
		return this;
	}

	public FullscreenDialogBuilder setCancelable(boolean cancelable) {
		// Passed to dialog.setCancelable in create(); a touch outside the dialog never cancels it,
		// whatever this is set to.
		mCancelable = cancelable;
		return this;
	}

	public FullscreenDialogBuilder setCancelButtonVisible(boolean visible) {
		mCancelButtonVisible = visible;
		return this;
	}

	/** Whether the back and ok buttons close the dialog after their listeners ran. */
	public FullscreenDialogBuilder setAutoDismiss(boolean autoDismiss) {
		mAutoDismiss = autoDismiss;
		return this;
	}

	public FullscreenDialogBuilder setNoPaddings() {
		return setPaddings(0, 0, 0, 0);
	}

	public FullscreenDialogBuilder setPaddings(int left, int top, int right, int bottom) {
		mPadL = left;
		mPadT = top;
		mPadR = right;
		mPadB = bottom;
		return this;
	}

	public FullscreenDialogBuilder disableScrollview() {
		// Without the scroll view, the padded frame is placed in the root directly.
		mScroll = false;
		return this;
	}

	/** Whether the window wraps its content instead of covering the screen. */
	public FullscreenDialogBuilder setFullScreenModeToWrapContent(boolean wrapContent) {
		mWrapContent = wrapContent;
		return this;
	}

	/** Whether the content starts below the toolbar (true) or lies under it. */
	public FullscreenDialogBuilder setRespectToolbarInLayout(boolean respect) {
		mRespectToolbar = respect;
		return this;
	}

	/** A view of the caller in place of the ok button. */
	public FullscreenDialogBuilder setCustomActionBarOkButton(View button) {
		mCustomOkButton = button;
		return this;
	}

	public FullscreenDialogBuilder setTextOk(int textRes) {
		mTextOk = textRes;
		return this;
	}

	public FullscreenDialog create() {
		// Reads the dialog theme from the context's theme attribute, with 0 when it is unset; the
		// TypedArray is recycled right after this single read.
		TypedArray ta = mContext.getTheme().obtainStyledAttributes(R.styleable.wdyThemeWithFullscreenDialogTheme);
		int theme = ta.getResourceId(R.styleable.wdyThemeWithFullscreenDialogTheme_wdyFullscreenDialogTheme, 0);
		ta.recycle();
		android.app.Dialog dialog = new android.app.Dialog(mContext, theme != 0 ? theme : android.R.style.Theme_Material_Light_NoActionBar);

		// Inflated with the dialog's context so the toolbar takes the dialog theme; there is no
		// parent yet because it goes into the row or the root later.
		Toolbar toolbar = (Toolbar) LayoutInflater.from(dialog.getContext()).inflate(R.layout.alc_fullscreen_dialog_toolbar, null, false);
		// Created before the click handlers so that they can capture fd.
		FullscreenDialog fd = new FullscreenDialog(dialog, toolbar);
		toolbar.setTitle(mTitle);
		// a long title takes a second line rather than an ellipsis
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof TextView title && android.text.TextUtils.equals(title.getText(), mTitle)) {
				title.setSingleLine(false);
				title.setMaxLines(2);
			}
		}
		View bar = toolbar;
		if (mCancelButtonVisible || mBackListener != null) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
			toolbar.setNavigationContentDescription(R.string.button_close);
			// One handler serves both the arrow and the close word. The back listener runs first,
			// then the dialog is cancelled if auto dismiss is on.
			View.OnClickListener close = v -> {
				if (mBackListener != null) {
					mBackListener.onClick(fd);
				}
				if (mAutoDismiss) {
					fd.cancelByButton();
				}
			};
			toolbar.setNavigationOnClickListener(close);
			// the close icon's word beside it (the toolbar lays its own views out after the title)
			TextView word = new TextView(dialog.getContext());
			word.setText(R.string.button_close);
			word.setPaddingRelative(UIProperties.GetPadding(), 0, 0, 0);
			word.setOnClickListener(close);
			LinearLayout row = new LinearLayout(dialog.getContext());
			row.setGravity(android.view.Gravity.CENTER_VERTICAL);
			row.addView(word);
			// A width of 0 with weight 1 gives the toolbar all the width the word leaves; the row
			// then stands in for the toolbar as the bar placed in the root.
			row.addView(toolbar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			bar = row;
		}
		// Three cases: a custom view replaces the button at the end edge, a missing next listener
		// hides the button, and otherwise the button gets its label and click handler.
		Button ok = toolbar.findViewById(R.id.fullscreen_dialog_ok_button);
		if (mCustomOkButton != null) {
			ok.setVisibility(View.GONE);
			toolbar.addView(mCustomOkButton, new Toolbar.LayoutParams(android.view.Gravity.END));
		} else if (mNextListener == null) {
			ok.setVisibility(View.GONE);
		} else {
			ok.setText(mTextOk);
			// The next listener runs before the dismiss; with auto dismiss off, closing the dialog
			// is left to the listener.
			ok.setOnClickListener(v -> {
				mNextListener.onClick(fd);
				if (mAutoDismiss) {
					fd.dismiss();
				}
			});
		}

		FrameLayout frame = new FrameLayout(mContext);
		frame.setPadding(mPadL, mPadT, mPadR, mPadB);
		// A view can have only one parent, so addView would throw if the content were still
		// attached elsewhere; detaching it first lets the same content view be reused.
		if (mContent.getParent() instanceof ViewGroup) {
			((ViewGroup) mContent.getParent()).removeView(mContent);
		}
		frame.addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				mGravity != 0 ? mGravity : android.view.Gravity.CENTER));
		View body = frame;
		if (mScroll) {
			ScrollView scroll = new ScrollView(mContext);
			// Stretches the frame to the scroll view's height, so content shorter than the screen
			// still fills it and keeps its gravity.
			scroll.setFillViewport(true);
			scroll.addView(frame);
			body = scroll;
		}
		ViewGroup root;
		// When the toolbar is respected, the bar sits on top and the body takes the remaining
		// height (height 0, weight 1). Otherwise the body goes into a frame first and the bar is
		// added last, so the bar lies over the body.
		if (mRespectToolbar) {
			LinearLayout ll = new LinearLayout(mContext);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(bar);
			ll.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			root = ll;
		} else {
			FrameLayout fl = new FrameLayout(mContext);
			fl.addView(body);
			fl.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			root = fl;
		}
		dialog.setContentView(root);
		dialog.setCancelable(mCancelable);
		dialog.setCanceledOnTouchOutside(false);
		fd.setOnDismissListener(mOnDismiss);
		if (dialog.getWindow() != null) {
			int w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.MATCH_PARENT;
			// Example: buildAlwaysFullscreenDialog leaves mWrapContent false and mAlwaysFullscreen
			// true, so the window is match-parent both ways. On a tablet, the optional builder
			// wraps the content, or uses getSpec, which receives the display's width and height in
			// pixels and returns the window size as x and y.
			if (mWrapContent || !mAlwaysFullscreen) {
				w = h = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (mSizeSpec != null) {
					DisplayMetrics m = mContext.getResources().getDisplayMetrics();
					Vec2i size = mSizeSpec.getSpec(mContext, m.widthPixels, m.heightPixels);
					w = size.x;
					h = size.y;
				}
			}
			dialog.getWindow().setLayout(w, h);
		}
		return fd;
	}
}
