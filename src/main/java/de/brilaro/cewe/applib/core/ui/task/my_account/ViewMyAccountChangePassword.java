/*
 * Builds the change-password form: it loads the user record first and only then enables saving and
 * wires the fields, since the save handler and strength meter both need values from that response.
 * Typing in the new-password field rates its strength against the login and the first address's
 * names, and Enter or Done in the repeat field triggers the same click as the save button. Saving
 * checks the three fields locally, sends the update through mFutureManager, and reports the
 * outcome with a snackbar or an error dialog plus the caller's onSuccess or onError runnable.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.form.ViewPasswordStrength;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.applib.core.utils.snackbar.SnackbarContentLayout;
import de.brilaro.cewe.applib.core.utils.snackbar.UtilSnackbar;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.List;

public class ViewMyAccountChangePassword extends FrameLayout {
    /**
     * Lower bound for the new password's length, checked on save and also inserted into the
     * short-password message.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    /**
     * Carries both the user load and the update request; as a field initializer it is set before
     * the constructor body runs.
     */
    private FutureManager mFutureManager = new SilentFutureManager();

    public ViewMyAccountChangePassword(final Context context, final XTCIService service, final Runnable onError, final Runnable onSuccess) {
        super(context);

        // Inflating with this as parent attaches the layout at once, so the findViewById calls
        // below can reach its children.
        View currentView = LayoutInflater.from(context).inflate(R.layout.my_account_change_password, this);

        final ButtonWithLoadingIndicator saveButton = (ButtonWithLoadingIndicator) currentView.findViewById(R.id.btn_save);
        // Saving stays disabled until the user record has loaded, because the click handler is
        // only installed in the load callback and needs its login and newsletter values.
        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
        saveButton.setText(getContext().getString(R.string.my_account_change_password_save_password_text));

        final TextInputWithHint newPasswordEditText = (TextInputWithHint) currentView.findViewById(R.id.ed_new_pw);
        final TextInputWithHint newPasswordEditTextRepeat = (TextInputWithHint) currentView.findViewById(R.id.ed_new_pw_repeat);
        final TextInputWithHint currentPasswordEditText = (TextInputWithHint) currentView.findViewById(R.id.ed_current_pw);
        final ViewPasswordStrength passwordStrength = (ViewPasswordStrength) currentView.findViewById(R.id.pw_strength);

        mFutureManager.prepare(service.getUserAsync()).attach().addCallback(new PostFutureCallback<UserResponse>() {
            @Override
            protected void onCompleted(final UserResponse userResponse) {
                saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                // Hands the now enabled save button and the three inputs to ViewMyAccount's
                // listener helper.
                ViewMyAccount.addSaveButtonEnableListener(saveButton, newPasswordEditText, newPasswordEditTextRepeat, currentPasswordEditText);

                String firstname = null;
                String surname = null;
                // Names come from the first stored address only; with an empty list both stay null
                // and are passed as null to the strength check.
                final List<Address> addresses = userResponse.getContent().getAddresses().getAddresses();
                if (!addresses.isEmpty()) {
                    firstname = addresses.get(0).getFirstname();
                    surname = addresses.get(0).getLastname();
                }
                final String login = userResponse.getContent().getLogin().getValue();

                // Final copies let the anonymous TextWatcher capture the names, which were
                // assigned conditionally above and so cannot be captured directly.
                @SuppressWarnings("UnnecessaryLocalVariable")
                final String finalFirstname = firstname;
                @SuppressWarnings("UnnecessaryLocalVariable")
                final String finalSurname = surname;

                newPasswordEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Re-rates on every change, using the current text, the login and the two
                        // names.
                        passwordStrength.showStrength(s, login, finalFirstname, finalSurname);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                newPasswordEditTextRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Precedence groups this as (key event is Enter and ACTION_DOWN) or action
                        // is Done, so a hardware Enter press or the keyboard's Done action both
                        // save; returning false leaves the default editor handling in place.
                        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE) {
                            saveButton.callOnClick();
                        }
                        return false;
                    }
                });

                saveButton.setOnClickListener(clickedView -> {
                    // The loading state blocks a second click while validating and sending; the
                    // validation-error path and both request callbacks re-enable it.
                    saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);

                    boolean hasError = false;
                    // The typed current password is compared locally with the one the service
                    // holds, without any request.
                    String existingPassword = service.getLoginPassword();
                    if (!existingPassword.equals(currentPasswordEditText.getText())) {
                        setErrorView(currentPasswordEditText, getContext().getString(R.string.my_account_change_password_current_password_wrong_text));
                        hasError = true;
                    } else {
                        setErrorView(currentPasswordEditText, null);
                    }
                    if (!newPasswordEditText.getText().equals(newPasswordEditTextRepeat.getText())) {
                        setErrorView(newPasswordEditText, getContext().getString(R.string.libcewe1_PanelEditUser_passwords_not_equal));
                        setErrorView(newPasswordEditTextRepeat, getContext().getString(R.string.libcewe1_PanelEditUser_passwords_not_equal));
                        hasError = true;
                    } else {
                        setErrorView(newPasswordEditText, null);
                        setErrorView(newPasswordEditTextRepeat, null);
                    }
                    // Runs after the match check, so its message can replace the mismatch text on
                    // the new-password field: new "abc" with repeat "abd" leaves the
                    // short-password message there and the mismatch message on the repeat field.
                    if (newPasswordEditText.getText().length() < MIN_PASSWORD_LENGTH) {
                        setErrorView(newPasswordEditText, getContext().getString(R.string.libcewe1_PanelEditUser_shortpassword, String.valueOf(MIN_PASSWORD_LENGTH)));
                        hasError = true;
                    } else if (!hasError) {
                        setErrorView(newPasswordEditText, null);
                    }

                    // Any failed check returns here with the button enabled and no request sent.
                    if (hasError) {
                        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                        return;
                    }

                    // Sends the login and the newsletter flag as loaded at construction, together
                    // with the new password.
                    mFutureManager.prepare(service.updateUserAsync(userResponse.getContent().getLogin().getValue(), newPasswordEditText.getText(), userResponse.getContent().getAcceptNewsLetter().isValue())).attach().addCallback(new PostFutureCallback<Void>() {

                        @Override
                        protected void onCompleted(final Void aVoid) {
                            saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);

                            // -2: shown until dismissed
                            SnackbarContentLayout snackbar = UtilSnackbar.make(ViewMyAccountChangePassword.this, getContext().getString(R.string.my_account_change_password_success_text), -2);
                            // The Okay action only dismisses the snackbar.
                            snackbar.setAction(R.string.button_okay, view -> snackbar.dismiss());

                            if (onSuccess != null) {
                                onSuccess.run();
                            }

                            // Fields are cleared after onSuccess has run, and focus returns to the
                            // current-password field.
                            clearText(newPasswordEditText, newPasswordEditTextRepeat, currentPasswordEditText);
                            currentPasswordEditText.requestFocus();
                            // Hides the soft keyboard using this view's window token.
                            UtilsAndroid.closeKeyboard(getContext(), getWindowToken());
                        }

                        @Override
                        protected void onFailed(final Throwable throwable) {
                            saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                            // An update failure shows the exception dialog with the button usable
                            // again, then notifies the caller.
                            DefaultFutureManager.showExceptionDialog(getContext(), throwable, null, null, null);

                            if (onError != null) {
                                onError.run();
                            }
                        }
                    });
                });

            }

            @Override
            protected void onFailed(final Throwable throwable) {
                // If the user cannot be loaded, the save button stays disabled and no field
                // listeners are installed; only the error dialog and onError follow.
                DefaultFutureManager.showExceptionDialog(getContext(), throwable, null, null, null);

                if (onError != null) {
                    onError.run();
                }
            }
        });
    }


    /**
     * A TextInputWithHint shows errorMsg as its error, and null clears it; any other view ignores
     * the message and gets the attention background, even for null.
     */
    protected void setErrorView(final View v, final String errorMsg) {
        if (v instanceof TextInputWithHint) {
            ((TextInputWithHint) v).setError(errorMsg);
        } else {
            v.setBackgroundResource(R.drawable.vgroup_attention);
        }
    }

    protected void clearText(TextInputWithHint... editTexts) {
        // A null array ends early; otherwise each given field is set to empty text.
        if (editTexts == null) {
            return;
        }
        for (TextInputWithHint et : editTexts) {
            et.setText("");
        }
    }


}
