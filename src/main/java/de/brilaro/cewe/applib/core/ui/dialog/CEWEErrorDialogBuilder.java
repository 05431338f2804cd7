/*
 * Shows the app's exception dialog when a UIController exists, taking the throwable from the
 * stored Err if none was set. The retry action is wrapped so it records that retry was chosen. The
 * dismiss listener then tells mRunClose whether the dialog closed without a retry.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import java.util.concurrent.atomic.AtomicBoolean;

import std.Err;

/**
 * Default error dialog builder.
 */
public class CEWEErrorDialogBuilder extends DefaultDialogBuilderError {

	@Override
	protected Dialog createDefault() {

		UIController ui = UIController.getInstance(getContext());

		// TODO we should think about how to approach the exception when there is no uicontroller
		if(ui == null) {

			// Without a UIController, the base dialog is built only when the catch-all flag is
			// set; otherwise no dialog is returned.
			return mEnableCatchAllDialog ? super.createDefault() : null;
		}

		final AtomicBoolean retry = new AtomicBoolean(false);

		if(mThrowable == null) {

			Err<?> err = this.mErr;
			if(err != null) {

				mThrowable = err.asException();
			}
		}

		// delegate to normal exception dialog
		final Runnable localRun = mRunAgain != null ? () -> {

			retry.set(true);
			mRunAgain.run();

		} : null;

		final Runnable localClose;

		localClose = () -> {
			// nothing to do
		};

		return DefaultFutureManager.showExceptionDialog(mContext,
				mEnableCatchAllDialog,
				mThrowable,
				localRun,
				localClose,
				new Dialog.ListenerOnDismiss() {

					@Override
					public void onDismiss(Dialog dlg, boolean buttonPressed) {

						// Any dismissal not preceded by the retry action counts as cancelled,
						// whether or not a button was pressed.
						boolean cancelled = !retry.get();
						if(CEWEErrorDialogBuilder.this.mRunClose != null) {

							CEWEErrorDialogBuilder.this.mRunClose.run(cancelled);
						}
					}
				});
	}
}
