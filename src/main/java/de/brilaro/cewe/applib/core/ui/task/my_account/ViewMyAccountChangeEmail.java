/*
 * Builds a form for changing the account's email address. The constructor inflates the layout,
 * disables save and hands the views to setup. setup loads the user asynchronously, and only once
 * that load succeeds does it fill in the current address, enable save and install the Enter/Done
 * and click handlers. A click validates the input locally, then sends updateUserAsync. On success
 * the form clears its fields and calls setup again to reload the user. Both the load and the
 * update go through the single mFutureManager.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.applib.core.utils.snackbar.SnackbarContentLayout;
import de.brilaro.cewe.applib.core.utils.snackbar.UtilSnackbar;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountChangeEmail extends FrameLayout {
	/**
	 * Every load and update future is created through prepare(...).attach() on this one manager,
	 * and callbacks are then added to the returned future.
	 */
	private FutureManager mFutureManager = new SilentFutureManager();

	public ViewMyAccountChangeEmail(final Context context, final XTCIService xtciService, final Runnable onError, final Runnable onSuccess) {
		super(context);

		View v = LayoutInflater.from(context).inflate(R.layout.my_account_change_email, null);
		addView(v);

		final ButtonWithLoadingIndicator saveButton = v.findViewById(R.id.btn_save);
		// Save stays disabled until the user load in setup completes, so no click can reach the
		// listener before a loaded result exists.
		saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
		saveButton.setText(getContext().getString(R.string.my_account_change_email_save_email_text));

		AppCompatTextView currentEmailEditText = v.findViewById(R.id.ed_current_email);
		TextInputWithHint currentPasswordEditText = v.findViewById(R.id.ed_current_pw);
		TextInputWithHint newEmailEditText = v.findViewById(R.id.ed_email);
		TextInputWithHint newEmailConfirm = v.findViewById(R.id.ed_email_repeat);

		setup(xtciService, onError, onSuccess, saveButton, currentEmailEditText, currentPasswordEditText, newEmailEditText, newEmailConfirm);
	}

	private void setup(final XTCIService xtciService, final Runnable onError, final Runnable onSuccess, final ButtonWithLoadingIndicator saveButton, final AppCompatTextView currentEmailEditText, final TextInputWithHint currentPasswordEditText, final TextInputWithHint newEmailEditText, final TextInputWithHint newEmailConfirm) {
		// Runs from the constructor and again after each successful update, so the current-email
		// label is re-read from the server each time and the editor and click listeners are set
		// anew.
		ListenableFuture<UserResponse> userFuture = mFutureManager.prepare(xtciService.getUserAsync()).attach();
		userFuture.addCallback(new PostFutureCallback<UserResponse>() {
			@Override
			protected void onCompleted(UserResponse result) {
				saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
				ViewMyAccount.addSaveButtonEnableListener(saveButton, currentPasswordEditText, newEmailEditText);
				currentEmailEditText.setText(result.getContent().getLogin().getValue());
				newEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Fires save on a hardware Enter key-down (event is non-null) or on the
						// IME Done action; Enter key-up is ignored, so one press saves once.
						if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
							saveButton.callOnClick();
						}
						// Returning false leaves the event unconsumed, so the editor's default
						// handling still runs after the click.
						return false;
					}
				});
				saveButton.setOnClickListener(v -> {
					// Loading state is shown during validation; the error path and every update
					// outcome set the button back to ENABLED.
					saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);

					// All checks run before returning, so several bad fields are flagged together;
					// for example, a wrong password and a malformed email both show errors from
					// one click.
					boolean encounteredFormError = false;
					// The entered password is compared with the one the service holds, locally and
					// before any request is sent.
					if (!xtciService.getLoginPassword().equals(currentPasswordEditText.getText())) {
						setErrorView(currentPasswordEditText, getContext().getString(R.string.my_account_change_password_current_password_wrong_text));
						encounteredFormError = true;
					} else {
						setErrorView(currentPasswordEditText, null);
					}

					if (!newEmailEditText.getText().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
						setErrorView(newEmailEditText, getContext().getString(R.string.form_register_entermail));
						encounteredFormError = true;
					} else {
						setErrorView(newEmailEditText, null);
						// The confirmation is only compared once the new address passes the regex;
						// if the regex fails, the confirm field keeps whatever error it had
						// before.
						if (!newEmailEditText.getText().equals(newEmailConfirm.getText())) {
							setErrorView(newEmailConfirm, getContext().getString(R.string.form_register_logins_not_equal));
							encounteredFormError = true;
						} else {
							setErrorView(newEmailConfirm, null);
						}
					}
					if (encounteredFormError) {
						saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
						return;
					}

					// Sends the new address, the entered password and the newsletter flag as it
					// was in the loaded result, so that preference is passed back as last read.
					ListenableFuture<Void> emailUpdatedFuture = mFutureManager.prepare(xtciService.updateUserAsync(
							newEmailEditText.getText(), currentPasswordEditText.getText(), result.getContent().getAcceptNewsLetter().isValue()
					))
							.setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
								@Override
								public boolean intercept(ListenableFuture<?> future, Throwable throwable) {
									// Save is re-enabled on every failure before a dialog is
									// chosen.
									saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);

									// Service code 5 and code 68 (with 2) get their own message
									// dialogs and do not run onError; any other failure shows the
									// generic exception dialog and runs onError.
									if (XTCIException.isException(throwable, 5)) {
										DialogBuilderFactory.showMessageDialog(getContext(), TextRes.from(R.string.message_title_hint), TextRes.from(R.string.login_mail_invalid));
										return true;
									} else if (XTCIException.isException(throwable, 68, 2)) {
										DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.error_message_xtci_68));
										return true;
									} else {
										DefaultFutureManager.showExceptionDialog(getContext(), throwable, null, null, null);
										if (onError != null) {
											onError.run();
										}
									}

									return true;
								}
							})
							.attach();
					emailUpdatedFuture.addCallback(new PostFutureCallback<Void>() {
						@Override
						protected void onCompleted(Void result) {
							saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);

							SnackbarContentLayout snackbar = UtilSnackbar.make(ViewMyAccountChangeEmail.this, getContext().getString(R.string.my_account_change_email_success_text), -2);
							snackbar.setAction(R.string.button_okay, v -> snackbar.dismiss());

							if (onSuccess != null) {
								onSuccess.run();
							}

							// Clears the inputs, moves focus to the password field and closes the
							// keyboard, leaving the form ready for another change.
							clearText(newEmailEditText, newEmailConfirm, currentPasswordEditText);
							currentPasswordEditText.requestFocus();
							UtilsAndroid.closeKeyboard(getContext(), getWindowToken());

							// Reloads the user so the current-email label shows the updated
							// address; save stays ENABLED from the success step.
							setup(xtciService, onError, onSuccess, saveButton, currentEmailEditText, currentPasswordEditText, newEmailEditText, newEmailConfirm);
						}
					});
				});
			}

			@Override
			protected void onFailed(Throwable t) {
				// On a failed load the button stays disabled and no click handler is installed.
				DefaultFutureManager.showExceptionDialog(getContext(), t, null, null, null);
				if (onError != null) {
					onError.run();
				}
			}
		});
	}

	/**
	 * TextInputWithHint gets the message, or null to clear it; any other view only gets the
	 * attention background, and a null text does not remove it.
	 */
	protected void setErrorView(View v, String text) {
		if (v instanceof TextInputWithHint) {
			((TextInputWithHint) v).setError(text);
		} else {
			v.setBackgroundResource(R.drawable.vgroup_attention);
		}
	}

	/**
	 * A null array returns at once; each element is set to an empty string.
	 */
	protected void clearText(TextInputWithHint... v) {
		if (v == null) {
			return;
		}

		for (TextInputWithHint t : v) {
			t.setText("");
		}
	}
}
