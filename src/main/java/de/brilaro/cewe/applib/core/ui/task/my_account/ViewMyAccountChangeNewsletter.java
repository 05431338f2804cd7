/*
 * Builds a form for the account's communication preferences. It has three checkboxes and a switch
 * whose checked state is the inverse of the server's advertising-lock flag. The constructor wires
 * the controls and calls refresh. refresh loads the user, applies the server values, sets
 * mGotFirstValuesFromServer and installs the save click listener. Each control's change handler
 * enables save only once that flag is true. A successful save disables the button again and calls
 * refresh, so the controls are reloaded from the server.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.CheckboxWithInfoButton;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views.DialogNewsletterInfo;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.applib.core.utils.snackbar.SnackbarContentLayout;
import de.brilaro.cewe.applib.core.utils.snackbar.UtilSnackbar;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.RefBoolean;

public class ViewMyAccountChangeNewsletter extends FrameLayout {
	/**
	 * Shared by all four change handlers; it stays false until the first load has applied its
	 * values, so those initial setChecked calls leave save disabled.
	 */
	private RefBoolean mGotFirstValuesFromServer = new RefBoolean(false);
	private FutureManager mFutureManager = new SilentFutureManager();

	public ViewMyAccountChangeNewsletter(final Context context, final XTCIService xtciService, final Runnable onError, final Runnable onSuccess) {
		super(context);

		View v = LayoutInflater.from(context).inflate(R.layout.my_account_change_newsletter, null);
		addView(v);

		View checkboxesContainer = v.findViewById(R.id.checkbox_container);
		View advertisingLockDescription = v.findViewById(R.id.description_advertising_lock);

		final ButtonWithLoadingIndicator saveButton = v.findViewById(R.id.btn_save);
		saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
		saveButton.setText(context.getString(R.string.my_account_newsletter_save_text));

		final CheckboxWithInfoButton cbNewsletter = v.findViewById(R.id.cb_newsletter);
		cbNewsletter.setHint(context.getString(R.string.my_account_newsletter_receive_newsletter));
		// The info button opens the newsletter information dialog.
		cbNewsletter.setInfoButtonListener(item -> DialogNewsletterInfo.createNewsletterDialog(context).create().show_2());
		cbNewsletter.setCheckedChangedAction(() -> {
			if (mGotFirstValuesFromServer.get()) {
				saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
			}
		});

		final CheckboxWithInfoButton cbStatusUpdates = v.findViewById(R.id.cb_order_related_status_updates);
		cbStatusUpdates.setHint(context.getString(R.string.my_account_newsletter_get_status_updates));
		cbStatusUpdates.setCheckedChangedAction(() -> {
			if (mGotFirstValuesFromServer.get()) {
				saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
			}
		});
		// Hidden here and never shown again in this class, which decides the value the save
		// request sends for it.
		cbStatusUpdates.setVisibility(View.GONE);

		final CheckboxWithInfoButton cbSurvey = v.findViewById(R.id.cb_survey);
		// A boolean resource decides visibility; unlike status updates, its checked state is sent
		// whether or not it is shown.
		cbSurvey.setVisibility(getResources().getBoolean(R.bool.my_acccount_show_newsletter_survey) ? VISIBLE : GONE);
		cbSurvey.setHint(context.getString(R.string.my_account_newsletter_customer_survey));
		cbSurvey.setCheckedChangedAction(() -> {
			if (mGotFirstValuesFromServer.get()) {
				saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
			}
		});

		SwitchCompat switchAdvertisingLock = v.findViewById(R.id.switch_advertising_lock);
		switchAdvertisingLock.setText(getContext().getString(R.string.my_account_newsletter_advertising_lock));
		switchAdvertisingLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked (lock on) fades the description in and the checkboxes out; checked
				// reverses both. Alpha only changes opacity, so the checkboxes are also disabled
				// to stop input while hidden.
				if (!isChecked) {
					ObjectAnimator.ofFloat(advertisingLockDescription, View.ALPHA, 0f, 1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
					ObjectAnimator.ofFloat(checkboxesContainer, View.ALPHA, 1f, 0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
					cbNewsletter.setEnabled(false);
					cbStatusUpdates.setEnabled(false);
					cbSurvey.setEnabled(false);
				} else {
					ObjectAnimator.ofFloat(advertisingLockDescription, View.ALPHA, 1f, 0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
					ObjectAnimator.ofFloat(checkboxesContainer, View.ALPHA, 0f, 1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
					cbNewsletter.setEnabled(true);
					cbStatusUpdates.setEnabled(true);
					cbSurvey.setEnabled(true);
				}

				// Toggling the switch counts as an edit like the checkboxes, but only after the
				// first load.
				if (mGotFirstValuesFromServer.get()) {
					saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
				}
			}
		});

		refresh(xtciService, onError, onSuccess, saveButton, cbNewsletter, cbStatusUpdates, cbSurvey, switchAdvertisingLock);
	}

	private void refresh(final XTCIService xtciService, final Runnable onError, final Runnable onSuccess, final ButtonWithLoadingIndicator saveButton, final CheckboxWithInfoButton cbNewsletter, final CheckboxWithInfoButton cbStatusUpdates, final CheckboxWithInfoButton cbSurvey, final SwitchCompat switchAdvertisingLock) {
		// Runs from the constructor and after every successful save; each run replaces the save
		// click listener.
		ListenableFuture<UserResponse> loadUserFuture = mFutureManager.prepare(xtciService.getUserAsync()).attach();
		loadUserFuture.addCallback(new PostFutureCallback<UserResponse>() {
			@Override
			protected void onCompleted(UserResponse result) {
				// set initial values from server
				cbNewsletter.setChecked(result.getContent().getAcceptNewsLetter().isValue());
				cbStatusUpdates.setChecked(result.getContent().getReorderReminder().isValue());
				cbSurvey.setChecked(result.getContent().getAcceptSurvey().isValue());
				// Inverted: a checked switch means the server's advertising lock is false, and the
				// save request inverts it back.
				switchAdvertisingLock.setChecked(!result.getContent().getAdvertisingLock().isValue());
				// Set after the setChecked calls, so on the first load the change handlers above
				// do not enable save.
				mGotFirstValuesFromServer.set(true);

				// attach default click listener to save button
				saveButton.setOnClickListener(v -> {
					saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
					// Sends the login from this load and the password the service holds,
					// unchanged, together with the four preference flags read from the controls at
					// click time.
					mFutureManager.prepare(xtciService.updateUserAsync(
							result.getContent().getLogin().getValue(),
							xtciService.getLoginPassword(),
							cbNewsletter.isChecked(),
							!switchAdvertisingLock.isChecked(),
							cbStatusUpdates.getVisibility() == GONE ? true : cbStatusUpdates.isChecked(), // always send true if status updates are hidden
							cbSurvey.isChecked()))
							.attach().addCallback(new PostFutureCallback<Void>() {
						@Override
						protected void onCompleted(Void result) {
							// Disabled after success; it becomes enabled again only when a control
							// changes.
							saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);

							SnackbarContentLayout snackbar = UtilSnackbar.make(ViewMyAccountChangeNewsletter.this, getContext().getString(R.string.my_account_newsletter_success_text), -2);
							snackbar.setAction(R.string.button_okay, v -> snackbar.dismiss());

							// Reloads so the controls match the server. onSuccess runs as soon as
							// the reload has been started, not after it completes.
							refresh(xtciService, onError, onSuccess, saveButton, cbNewsletter, cbStatusUpdates, cbSurvey, switchAdvertisingLock);
							if (onSuccess != null) {
								onSuccess.run();
							}
						}

						@Override
						protected void onFailed(Throwable t) {
							// Failure re-enables save so the same selections can be sent again.
							saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
							DefaultFutureManager.showExceptionDialog(getContext(), t, null, null, null);
							if (onError != null) {
								onError.run();
							}
						}
					});
				});
			}

			@Override
			protected void onFailed(Throwable t) {
				// If the first load fails, no save listener is installed and the button stays
				// disabled.
				DefaultFutureManager.showExceptionDialog(getContext(), t, null, null, null);
				if (onError != null) {
					onError.run();
				}
			}
		});
	}
}
