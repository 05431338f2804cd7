package de.brilaro.android.core.ui.dialogs.fullscreendialog;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.brilaro.android.core.ui.dialogs.Dialog;

/**
 * A dialog covering the screen, with a toolbar holding its title, a back and an ok button. Built
 * by the {@link FullscreenDialogBuilder}.
 */
public class FullscreenDialog implements Dialog<FullscreenDialog> {
	private final android.app.Dialog mDialog;
	private final Toolbar mToolbar;
	private Dialog.ListenerOnDismiss<FullscreenDialog> mListener;
	private boolean mCancelled;
	private boolean mAutoClosing;

	FullscreenDialog(android.app.Dialog dialog, Toolbar toolbar) {
		mDialog = dialog;
		mToolbar = toolbar;
		mDialog.setOnCancelListener(d -> mCancelled = true);
		mDialog.setOnDismissListener(d -> {
			Activity a = activity(mDialog.getContext());
			mAutoClosing = a != null && (a.isFinishing() || a.isChangingConfigurations());
			if (mListener != null) {
				mListener.onDismiss(this, mCancelled);
			}
		});
	}

	private static Activity activity(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c instanceof Activity ? (Activity) c : null;
	}

	/**
	 * Whether the dialog was closed by the system (its activity finishing or being recreated)
	 * rather than by the user.
	 */
	public static boolean isAutoClosing(FullscreenDialog dialog) {
		return dialog != null && dialog.mAutoClosing;
	}

	/** Closes the dialog as cancelled, as the back button does. */
	void cancelByButton() {
		mCancelled = true;
		mDialog.dismiss();
	}

	/** A persistent dialog is not closed by the back key or a touch outside it. */
	public void setPersistent(boolean persistent) {
		mDialog.setCancelable(!persistent);
	}

	public void setTitle(CharSequence title) {
		mToolbar.setTitle(title);
	}

	public TextView getOkButton() {
		return mToolbar.findViewById(de.brilaro.android.core.R.id.fullscreen_dialog_ok_button);
	}

	@Override
	public boolean isShowing() {
		return mDialog.isShowing();
	}

	@Override
	public FullscreenDialog dismiss_2() {
		dismiss();
		return this;
	}

	@Override
	public void dismiss() {
		mDialog.dismiss();
	}

	@Override
	public FullscreenDialog show_2() {
		return show();
	}

	@Override
	public FullscreenDialog show() {
		// shown again (the store finder shows what it already showed): it stays the one dialog
		if (mDialog.isShowing()) {
			return this;
		}
		mCancelled = false;
		mDialog.show();
		return this;
	}

	@Override
	public void setOnDismissListener(Dialog.ListenerOnDismiss<FullscreenDialog> listener) {
		mListener = listener;
	}
}
