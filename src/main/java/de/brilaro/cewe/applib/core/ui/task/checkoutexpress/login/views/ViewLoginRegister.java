/*
 * Provides a login form view that checks the email and password fields, signs the user in through
 * the XTCI service and hands the result to a listener. A click on the login, forgot-password or
 * register button is debounced, then run inside a waiting dialog that handles errors. The login
 * path goes from ensureLogin to login, then to a password or OAuth token login, and ends in
 * finishLogin, which remembers the credentials and notifies the listener on the main thread. A
 * server-supplied wait time after a failed login disables the login button with a countdown and is
 * stored in private shared preferences, so that a newly built view restores the remaining lock.
 * The forgot-password and register paths read the first client strategy exception from the
 * ordering details, which can send the user to an external page instead of the in-app dialogs.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.databinding.FormLoginBinding;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.dialog.DialogWebsite;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.error.OAuth2Exception;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util.UtilAuthXtci;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.Optional;

public class ViewLoginRegister extends FrameLayout {

    private static final boolean DEBUG_STRATEGY_EXCEPTION = false;

    /**
     * Minimum length is enforced only when validating for a registration; the maximum applies to
     * logins as well.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int MAX_PASSWORD_LENGTH = 40;

    /**
     * Set when Android restores saved view state, so the remembered credentials loaded in the
     * constructor do not overwrite the text the user had typed before the view was recreated.
     */
    private boolean mOnRestoreInstanceStateCalled = false;

    /**
     * One lock instance is shared by all three buttons, so their click handlers go through the
     * same debounce state.
     */
    private DebounceLock mDebounceLock = new DebounceLock();
    private ViewThreads mViewThreads = new ViewThreads(this);

    /**
     * Keys and file name for the private shared preferences that hold the login lockout end time,
     * stored as an absolute epoch-millisecond timestamp.
     */
    private static final String KEY_FAILED_ATTEMPTS = "attempts";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_SHARED_PREF = "lock";
    private static final int FAILED_LOGIN_TIMEFRAME_MINUTES = 60;
    private static final int FAILED_LOGIN_LOCKUP_DURATION_MILLIS = 15_000;

    /**
     * The running countdown that keeps the login button disabled; it is kept so a new lockout can
     * cancel the previous timer before starting its own.
     */
    private CountDownTimer mLoginLock = null;

    private FormLoginBinding binding;


    public ViewLoginRegister(Context context) {
        this(context, null);
    }

    public ViewLoginRegister(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every other constructor delegates here, so the layout inflation, the listeners and the
     * restore of the remembered login happen once for each instance.
     */
    public ViewLoginRegister(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The binding attaches the inflated form directly to this FrameLayout, and every accessor
        // below reads the fields through it.
        binding = FormLoginBinding.inflate(inflater, this, true);

        // supposed not show them
        binding.headerText.setVisibility(GONE);
        binding.advText.setVisibility(GONE);

        // set strings
        binding.forgotPassword.setText(getContext().getString(R.string.forget_password_btn));
        binding.footerHeadline.setText(getContext().getString(R.string.form_login_register_header));
        binding.registerButton.setText(getContext().getString(R.string.button_register));

        // set click listeners
        binding.forgotPassword.setOnClickListener(v -> mDebounceLock.tryDebounced(200, this::onClickedForgetPassword));
        binding.loginButton.setOnClickListener(v -> mDebounceLock.tryDebounced(200, this::onClickedLogin));
        binding.registerButton.setOnClickListener(v -> mDebounceLock.tryDebounced(200, this::onClickedNewUser));

        // validate input when it is done
        binding.email.setInputDoneListener(v -> {
            validateEmail();
        });
        binding.password.setInputDoneListener(v -> {
            validatePassword(false);
        });

        // try to load password, remember if the checkbox should be set to activated
        UtilDialog.runInWaitingDialogAndHandleErrors(context, () -> {
            // The cart is fetched inside the waiting dialog, and the UI updates are then posted to
            // the main thread through mViewThreads.
            CWMCart mCart = AbsApplicationCewe.getMCart(getContext());

            mViewThreads.main(() -> {
                // set username and password if it was stored
                if (!mOnRestoreInstanceStateCalled) {
                    String email = mCart.getRememberedLogin();
                    String password = mCart.getRememberedPassword();

                    binding.email.setText(email);
                    if (password != null) {
                        binding.password.setText(password);
                    }
                    // The remember-me box is ticked exactly when a password was stored, so a
                    // login-only memory leaves it unchecked.
                    binding.rememeberme.setChecked(password != null);
                }

                // clear password if checkbox is not checked
                binding.rememeberme.setOnCheckedChangeListener((v, isChecked) -> {
                    if (!isChecked) {
                        mCart.clearPassword();
                    }
                });

                // try to read if there is a saved lockdown
                SharedPreferences sharedPref = getContext().getSharedPreferences(KEY_SHARED_PREF, Context.MODE_PRIVATE);
                // The default of 0 means no lockout has been stored, and the comparison then
                // fails. If a 15 s lock was stored 5 s ago, about 10000 ms remain and are passed
                // to lockLogin.
                long timestamp = sharedPref.getLong(KEY_TIMESTAMP, 0);
                if (System.currentTimeMillis() < timestamp) {
                    lockLogin(timestamp - System.currentTimeMillis());
                }
            });
        });

    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        mOnRestoreInstanceStateCalled = true;
    }


    private IViewLoginRegister mListener;


    /**
     * Callbacks to the hosting screen: one after a successful plain login, one after a finished
     * registration that also logged the user in.
     */
    public interface IViewLoginRegister {
        void onRegisteredUserAndLoggedIn();

        void onFinishedLogin();
    }

    public void setListener(IViewLoginRegister listener) {
        mListener = listener;
    }

    // ===== getter =====

    protected boolean isRememberMe() {
        return binding.rememeberme.isChecked();
    }

    /**
     * Trimmed and lowercased so that comparisons with the service's stored login name and the
     * remembered login do not depend on case or stray spaces.
     */
    protected String getEmail() {
        return binding.email.getText().trim().toLowerCase();
    }

    /**
     * Returned untrimmed, so leading and trailing spaces count as part of the password and its
     * length.
     */
    protected String getPassword() {
        return binding.password.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        binding.getRoot().setEnabled(enabled);
        binding.email.setEnabled(enabled);
        binding.password.setEnabled(enabled);
        binding.forgotPassword.setEnabled(enabled);
        binding.registerButton.setEnabled(enabled);
        binding.loginButton.setEnabled(enabled);
    }

    // ===== form validation =====

    protected boolean validateEmail() {
        // Shows the error text on the email field and reports false when the normalized address
        // does not match the shared form regex.
        if (!getEmail().toLowerCase().trim().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
            binding.email.setError(getContext().getString(R.string.form_register_entermail));
            return false;
        }
        return true;
    }

    /**
     * Checks the password in order: empty, then too short (only for a registration), then too
     * long. A 5-character password passes for a login but fails for a registration; a 41-character
     * one fails both.
     */
    protected boolean validatePassword(boolean isRegisterApiCall) {
        String password = binding.password.getText();
        if (password.isEmpty()) {
            binding.password.setError(getContext().getString(R.string.form_register_nopassword));
            return false;
        }
        if (isRegisterApiCall && password.length() < MIN_PASSWORD_LENGTH) {
            binding.password.setError(getContext().getString(R.string.form_register_shortpassword, String.valueOf(MIN_PASSWORD_LENGTH)));
            return false;
        }
        if (password.length() > MAX_PASSWORD_LENGTH) {
            binding.password.setError(getContext().getString(R.string.form_register_longpassword, String.valueOf(MAX_PASSWORD_LENGTH)));
            return false;
        }
        return true;
    }

    public boolean formValidates(boolean isRegisterApiCall) {
        // The non-short-circuit & runs both validators, so a bad email and a bad password both get
        // their error shown at once.
        return validateEmail() & validatePassword(isRegisterApiCall);
    }

    private void onClickedLogin() {

        // user which wants to login
        final User user = new UserResponseContent();
        user.setLogin(new InnerElementString(getEmail().toLowerCase()));
        user.setContactEmail(new InnerElementString(getEmail().toLowerCase()));
        user.setPwd(new InnerElementString(getPassword()));

        // Takes focus from the input fields before validating, which lets the fields finish their
        // input before the form is read.
        requestFocus();

        if (formValidates(false)) { // we do not want to show the pwd length message for logins
            UtilDialog.runInWaitingDialogAndHandleErrors(getContext(), () -> ensureLogin(user));
        }
    }

    /**
     * A null loginName skips saving the login name. The password is stored only while remember-me
     * is checked, and the listener is then notified on the main thread.
     */
    private void finishLogin(String loginName, String password) throws InterruptedException {

        // try to save login
        CWMCart mCart = AbsApplicationCewe.getMCart(getContext());
        if (loginName != null) {
            mCart.rememberLogin(loginName);
        }
        // try to save password if the checkbox is checked
        if (isRememberMe() && password != null) {
            mCart.rememberPassword(password);
        }

        // Reports a login (not a registration) to campaign tracking; the registration path passes
        // true.
        CampaignManager.getInstance(getContext()).track().login(false);

        // tell listener that login process did finished
        mViewThreads.main(() -> {
            if (mListener != null) {
                mListener.onFinishedLogin();
            }
        });
    }

    /**
     * If the same login is already signed in, and either an OAuth token is in use or the stored
     * password equals the typed one, the network login is skipped. Any other active session is
     * logged out first.
     */
    private void ensureLogin(User user) throws InterruptedException, XTCIException, XTCIServiceException, OAuth2Exception {

        // logout if the currently logged in user differs from the one which wants to login
        XTCIService xtciService = AbsApplicationCewe.getXtciService(getContext());

        if (xtciService.isLoggedIn()) {
            if (xtciService.getLoginName().equals(user.getLogin().getValue()) &&
                    (xtciService.usesOAuthToken() || xtciService.getLoginPassword().equals(user.getPwd().getValue()))
            ) {
                // A null login name is passed because this account is already the signed-in one;
                // the password is still passed so a ticked remember-me box stores it.
                finishLogin(null, getPassword());
            } else {
                // current logged in user is different from login candidate
                // log him out and login normal
                xtciService.logout();
                login(user);
            }
        } else {
            login(user);
        }
    }

    /**
     * Picks the login method from the client strategy exception tied to the connect target, then
     * turns a server wait time carried by a failed login into a lockout before the exception is
     * passed on.
     */
    private void login(User user) throws InterruptedException, XTCIException, XTCIServiceException, OAuth2Exception {

        // check what kind of connect strategy there is. password, oauth or none at all (xtci password)

        ClientStrategyException strategy = UtilAuthXtci.getClientStrategyExceptionWithConnectTarget(getContext());

        // login via password auth if oauth2 is specified
        try {
            // Only this exact connect strategy value selects the token login; a null strategy or
            // any other value uses the plain XTCI password login.
            if (strategy != null && strategy.getConnectStrategy().equals("kruidvat-oauth2")) {
                loginInternalWithPasswordAuth(user, strategy);
            } else {
                loginInternal(user);
            }

        } catch (Exception e) {
            // Service exceptions are rethrown without changing the lockout state.
            if (e instanceof XTCIServiceException) {
                // rethrow
                throw e;
            } else if (e instanceof XTCIException) {
                XTCIResponse xtciResponse = ((XTCIException) e).getResponse();
                if (xtciResponse != null) {
                    // The server wait time is given in seconds and converted to milliseconds: 15 s
                    // becomes 15000 ms. Both the stored end time and the countdown use this value.
                    int lockdown = xtciResponse.getHead().getErrorcode().getWaitTimeInSec() * 1000;
                    if (lockdown > 0) {
                        long timestamp = System.currentTimeMillis();
                        // The end time is persisted so that a view created later, for example
                        // after a restart, can resume the remaining lockout.
                        getContext().getSharedPreferences(KEY_SHARED_PREF, Context.MODE_PRIVATE)
                                .edit()
                                .putLong(KEY_TIMESTAMP, timestamp + lockdown)
                                .apply();
                        lockLogin(lockdown);
                    }
                }
            }

            // The original exception is always rethrown so the waiting dialog shows the failure;
            // the lockout is only a side effect.
            throw e;
        }

    }

    /**
     * Negative durations do nothing, while zero still starts and at once finishes a timer. Any
     * earlier countdown is cancelled, so only the latest lockout controls the button.
     */
    private void lockLogin(final long durationMillis) {
        if (durationMillis < 0) {
            return;
        }

        if (mLoginLock != null) {
            mLoginLock.cancel();
        }

        // The timer is created and started on the main thread so that its callbacks can change the
        // button.
        main.runNow(() -> {
            binding.loginButton.setEnabled(false);
            mLoginLock = new CountDownTimer(durationMillis, 1000) {
                @Override
                public void onTick(long l) {
                    // Shows the remaining seconds rounded to the nearest whole number: 14600 ms
                    // left is shown as "(15)".
                    binding.loginButton.setText(getContext().getText(R.string.button_login) + " (" + Math.round((float) (l) / 1000.0f) + ")");
                }

                @Override
                public void onFinish() {
                    // The button label and its enabled state are restored only when the countdown
                    // ends normally; a cancelled timer leaves that to the timer that replaces it.
                    binding.loginButton.setText(R.string.button_login);
                    binding.loginButton.setEnabled(true);
                }
            };
            mLoginLock.start();
        });
    }

    private void loginInternalWithPasswordAuth(User user, ClientStrategyException strategy) throws InterruptedException, XTCIException, XTCIServiceException, OAuth2Exception {
        // Exchanges the typed credentials for an access token and logs the service in with the
        // token in place of the password.
        String token = UtilAuthXtci.getAccessTokenResponseByPasswordAuth(strategy, user);

        XTCIService xtciService = AbsApplicationCewe.getXtciService(getContext());
        xtciService.loginWithToken(user.getLogin().getValue(), token);

        // IMPORTANT: Save password, not the access token!
        finishLogin(user.getLogin().getValue(), user.getPwd().getValue());
    }

    /**
     * Plain password login. finishLogin runs only if the service login returns without throwing,
     * so failed credentials are never remembered.
     */
    private void loginInternal(User user) throws InterruptedException, XTCIException, XTCIServiceException {
        XTCIService xtciService = AbsApplicationCewe.getXtciService(getContext());
        xtciService.login(user.getLogin().getValue(), user.getPwd().getValue());
        finishLogin(user.getLogin().getValue(), user.getPwd().getValue());
    }


    private void onClickedForgetPassword() {
        UtilDialog.runInWaitingDialogAndHandleErrors(getContext(), () -> {


            XTCIService xtciService = AbsApplicationCewe.getXtciService(getContext());

            // Only the first entry in the strategy list is used. A "goto_url" password strategy
            // opens its target page, and every other case falls back to the in-app dialog.
            final ClientStrategyExceptions clientStrategyExceptions = xtciService.getOrderingDetails().getContent().getClientStrategyExceptions();
            if (clientStrategyExceptions != null) {
                List<ClientStrategyException> clientStrategyExceptionList = clientStrategyExceptions.getClientStrategyExceptions();
                if (clientStrategyExceptionList != null && clientStrategyExceptionList.size() > 0) {
                    ClientStrategyException res = clientStrategyExceptionList.get(0);

                    if (res.getPasswordStrategy().equals("goto_url")) {
                        final ClientStrategyException finalRes = res;
                        // The website dialog must be shown on the main thread; the return prevents
                        // the fallback dialog from also opening.
                        main.runNow(() -> onExternalAction(finalRes.getPasswordTarget()));
                        return;
                    }
                }
            }

            // fallback
            // show forget password dialog
            mViewThreads.main(() -> ViewForgetPassword.showAsDialog(getContext(), getEmail()));
        });
    }

    private void onClickedNewUser() {
        UtilDialog.runInWaitingDialogAndHandleErrors(getContext(), () -> {
            // The login state is read inside the waiting dialog, and the choice about the dialog
            // is made afterwards on the main thread.
            boolean isLogged = AbsApplicationCewe.getXtciService(getContext()).isLoggedIn();

            Log.d(getClass(), "### CFWA-lophid >> onClickedNewUser() and is logged? " + isLogged);


            mViewThreads.main(() -> {
                // we expect a logged in user be logged out
                if (isLogged) {
                    // start default message dlg
                    DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
                    dlg.setTitle(R.string.message_title_hint);
                    dlg.setMessage(R.string.error_still_logged_in);

                    // add buttons
                    dlg.addButton(R.string.no, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });

                    dlg.addButton(R.string.yes, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            // logout first and try to do register again
                            UtilDialog.runInWaitingDialogAndHandleErrors(getContext(), () -> {
                                // A failed remote logout is logged and otherwise ignored, so the
                                // registration still goes ahead after the local cleanup.
                                try {
                                    AbsApplicationCewe.getXtciService(getContext()).logout();
                                } catch (Throwable t) {
                                    Interrupt.rethrow(t);
                                    LoggerFactory.getLogger(getClass().getName()).debug("Could probably not end remote session", t);
                                }
                                // Clears the payment method chosen for the previous account before
                                // starting the new user's registration.
                                AbsApplicationCewe.getMCart(getContext()).getProperties().setPaymentMethod(null);
                                checkSSOToNewUser();
                            });
                        }
                    });

                    // show dlg
                    dlg.create().show();
                } else {
                    // go ahead in wating dialog when checking strategy exceptions
                    UtilDialog.runInWaitingDialogAndHandleErrors(getContext(), this::checkSSOToNewUser);
                }
            });
        });

    }

    /**
     * Like the forgot-password path, this reads only the first strategy exception. A "goto_url"
     * user-insert strategy opens the external registration page; otherwise the in-app short
     * registration dialog opens.
     */
    private void checkSSOToNewUser() throws InterruptedException, XTCIException, XTCIServiceException {
        XTCIService xtciService = AbsApplicationCewe.getXtciService(getContext());

        final ClientStrategyExceptions clientStrategyExceptions = xtciService.getOrderingDetails().getContent().getClientStrategyExceptions();
        if (clientStrategyExceptions != null) {
            List<ClientStrategyException> clientStrategyExceptionList = clientStrategyExceptions.getClientStrategyExceptions();
            if (clientStrategyExceptionList != null && clientStrategyExceptionList.size() > 0) {
                ClientStrategyException res = clientStrategyExceptionList.get(0);

                if (res.getUserinsertStrategy().equals("goto_url")) {
                    final ClientStrategyException finalRes = res;
                    main.runNow(() -> onExternalAction(finalRes.getUserinsertTarget()));
                    return;
                }
            }
        }


        // track the start of the registration
        Forked.forkRunIgnoreInterrupt(() -> AbsApplicationCewe.getAnalytics(getContext()).eventOrder(OrderAction.REGISTRATION_STARTED));

        // show finish reg dialog
        main.runNow(() -> ViewShortRegister.showAsDialog(getContext(), getEmail(), getPassword()).addCallback(new PostFutureCallback<Boolean>() {
            // Runs when the short registration dialog completes; a true result means the account
            // was created and logged in.
            @Override
            protected void onCompleted(Boolean isFinished) {
                // Success is tracked before the listener is told, and the listener is skipped if
                // none has been set.
                if (isFinished) {
                    Forked.forkRunIgnoreInterrupt(() -> AbsApplicationCewe.getAnalytics(getContext()).eventOrder(OrderAction.REGISTRATION_SUCCESSFULL));
                    CampaignManager.getInstance(getContext()).track().login(true);
                }
                if (isFinished && mListener != null) {
                    mListener.onRegisteredUserAndLoggedIn();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        }));

    }

    /**
     * Opens the target URL in a website dialog. Load errors are shown through the shared error
     * dialog with an internet-error callback; cancel and completion need no handling here.
     */
    private void onExternalAction(String targetUrl) {
        final DialogWebsite dialogWebsite = new DialogWebsite(getContext(), targetUrl, new DialogWebsite.DialogWebsiteListener() {
            @Override
            public void onError(DialogWebsite.DialogWebsiteError dwe) {
                Dlg.fixShowError(getContext(), dwe, Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback(getContext())));
                dwe.printStackTrace();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onComplete(Bundle values) {

            }
        });
        dialogWebsite.show();
    }
}
