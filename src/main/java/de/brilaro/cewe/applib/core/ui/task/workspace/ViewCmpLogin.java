package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.layouts.LayoutAboveKeyboard;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.DSErr;

/**
 * Implements the login view for the cloud source.
 */
public abstract class ViewCmpLogin extends LayoutAboveKeyboard implements SourceCWCloud.IViewCMPLogin {
    /**
     * Signaled once init has looked up all form fields. The user name and password accessors block
     * on it.
     */
    private final SimpleCondition mLoaded = new SimpleCondition();
    /**
     * Marks that reinit has run once. Only later runs copy the current field values over to the
     * new form.
     */
    private final SimpleCondition mInited = new SimpleCondition();
    Destroyables mDestroyables = new Destroyables();
    /**
     * Keeps a second login, forgot-password or register flow from starting while one is running.
     * When tryLock fails, the click is dropped.
     */
    protected FlatLock mUILock;
    TextView mAdvertisementText;
    CMPSession mUploadOnlySession;
    TextInputWithHint mEmail;
    TextInputWithHint mPassword;
    ViewGroup mMainLayout;
    View mLoginButton;
    View mForgotPassword;
    View mRegisterButton;
    android.view.View.OnClickListener mOnForgotPassword = null;
    android.view.View.OnClickListener mOnLogin = null;
    android.view.View.OnClickListener mOnRegister = null;


    public ViewCmpLogin(Context context) {
        super(context);

        mUILock = new FlatLock();

        // init runs asynchronously, so the form fields stay null until mLoaded is signaled.
        UIController.asyncViewInit(this::init);


    }

    /**
     * Inflates the form and attaches it on the main thread.
     */
    public void init() {
        // Inflated without a parent. The layout params come from the addView call on the main
        // thread below.
        mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.form_login, null);

        mEmail = (TextInputWithHint) mMainLayout.findViewById(R.id.email);
        mPassword = (TextInputWithHint) mMainLayout.findViewById(R.id.password);
        mLoginButton = mMainLayout.findViewById(R.id.login_button);
        mForgotPassword = mMainLayout.findViewById(R.id.forgot_password);
        (mMainLayout.findViewById(R.id.rememeberme)).setVisibility(View.GONE);
        mAdvertisementText = (TextView) mMainLayout.findViewById(R.id.adv_text);
        mRegisterButton = mMainLayout.findViewById(R.id.register_button);

        mEmail.setInputDoneListener(view -> validateEmail());
        mPassword.setInputDoneListener(v -> validatePassword());

        mAdvertisementText.setText(WDYHtml.fromHtml(getContext().getResources().getString(R.string.cmp_advertisement),
                Html.FROM_HTML_MODE_COMPACT,
                null, new CustomTagHandler()));

        mLoginButton.setOnClickListener(this::login);
        mForgotPassword.setOnClickListener(this::forgotPassword);
        mAdvertisementText.setOnClickListener(this::clickAdvertisement);
        mRegisterButton.setOnClickListener(this::clickRegister);

        // Signaled before the form is attached, so waiting setters may fill fields that are not
        // yet on screen.
        mLoaded.signal();


        main.runNow(() -> {
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            // Drops the form from an earlier init, so that reinit never shows two forms.
            removeAllViews();
            addView(mMainLayout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            invalidate();
            forceLayout();
            invalidate();
        });
    }

    public void setUserName(String userName) {
        // Waits, without reacting to interrupts, until init has created the fields.
        mLoaded.awaitUninterruptibly();
        mEmail.setText(userName);
    }

    public void setPassword(String pw) {
        mLoaded.awaitUninterruptibly();
        mPassword.setText(pw);
    }

    public String getUserName() {
        mLoaded.awaitUninterruptibly();
        return mEmail.getText();
    }

    public String getPassword() {
        mLoaded.awaitUninterruptibly();
        return mPassword.getText();
    }

    /**
     * tries to restore the state, which is a bit crude, i mean the password and username but none of the error hints
     */
    protected void reinit() {
        final String uname;
        final String pw;
        // The first run, triggered by onAttachedToWindow, keeps values already set on a loaded form,
        // else starts with empty fields, and sets mInited. Later runs carry the typed values over,
        // but not the error hints.
        if (mInited.isSignaled() || mLoaded.isSignaled()) {
            uname = getUserName();
            pw = getPassword();
            mInited.signal();
        } else {
            uname = "";
            mInited.signal();
            pw = "";
        }

        // Reset before the old form is removed, so accessors called meanwhile wait for the new
        // fields instead of touching the old ones.
        mLoaded.reset();
        removeAllViews();
        UIController.asyncViewInit(() -> {
            init();
            // Values are restored on the main thread only after init has signaled mLoaded, so the
            // setters do not block.
            main.runNow(() -> {
                setUserName(uname);
                setPassword(pw);
            });
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The form is inflated again for the new configuration, and the entered text is kept
        // through reinit.
        reinit();
    }

    /**
     * @return user name entered by user
     */
    @Override
    public String getUser() {
        return getUserName();
    }

    /**
     * @return password entered by user
     */
    @Override
    public String getPwd() {
        return getPassword();
    }

    /**
     * Sets user name
     */
    @Override
    public void setUser(String user) {
        setUserName(user);
    }

    /**
     * Set password
     */
    @Override
    public void setPwd(String pwd) {
        setPassword(pwd);
    }

    @Override
    public void setBtnRequestPasswordListener(android.view.View.OnClickListener onForgotPassword) {
        mOnForgotPassword = onForgotPassword;
    }

    @Override
    public void setBtnLoginClickListener(android.view.View.OnClickListener onLogin) {
        mOnLogin = onLogin;
    }

    @Override
    public void setBtnRegisterClickListener(android.view.View.OnClickListener onRegister) {
        mOnRegister = onRegister;
    }

    /**
     * validates the e-mail address entered in the email field
     *
     * @return if the e-mail is valid
     */
    protected boolean validateEmail() {
        // Lower-cased and trimmed only for the check. The field's own text is not changed.
        if (!getUserName().toLowerCase().trim()
                .matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {

            mEmail.setError(getContext().getString(R.string.form_register_entermail));
            return false;
        }
        return true;
    }

    /**
     * validates that a password has been entered in the password field
     *
     * @return if the password is not empty
     */
    protected boolean validatePassword() {
        // Only an empty string fails. A whitespace-only password passes.
        if (mPassword.getText().isEmpty()) {
            mPassword.setError(getContext().getString(R.string.form_register_nopassword));
            return false;
        }
        return true;
    }

    /**
     * provides the validation result so that the calling implementation can decide whether the login actions should
     * occur
     *
     * @return the validation result
     */
    public boolean formValidates() {
        // do not use &&, both tests need to be performed
        return validateEmail() & validatePassword();
    }

    /**
     * allows creating custom auth options
     */
    protected SourceCWCloud.AuthOptions createAuthOptions() {
        // Retry is off by default. Subclasses override this to change the options used for login
        // and register.
        return new SourceCWCloud.AuthOptions.Builder().setRetry(false);
    }

    /**
     * performs the login with the values defined in the fields
     */
    protected void login(View view) {
        requestFocus();
        // Captured before the background work, so the keyboard of this window can be closed once
        // the result arrives.
        IBinder windowToken = getWindowToken();
        View.OnClickListener l;

        // Validation runs before either path, so a listener never sees an invalid form.
        if (!formValidates()) {
            return;
        }

        // A set listener takes over the login entirely, and the keyboard closes right away.
        // Otherwise the lock is held until onLoginResult.
        if (mOnLogin != null) {
            l = mOnLogin;
            l.onClick(view);
            UtilsAndroid.closeKeyboard(getContext(), windowToken);
        } else {
            if (!mUILock.tryLock()) {
                return;
            }

            // Runs on a background executor. A DSErr from the login becomes an AsyncErr of type
            // Failed.
            Task<CMPSession> t = Task.create(Exec.inBackground(), () -> {
                SourceCWCloud.AuthOptions o = createAuthOptions();
                DataSourceCeweMyPhotos ds = (DataSourceCeweMyPhotos) SM.get().
                        getSourceBySourceId("SourceCWCloud").asNullable()
                        .getDataSource();

                Result<CMPSession, DSErr> res = SourceCWCloud.loginAndHandleError(getContext(), ds, ViewCmpLogin.this,
                        SourceCWCloud.getProjectListCmpLogin(getContext(), this, o), o);
                if (res.isOk()) {
                    return Result.ok(res.get());
                } else {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, res.getErr()));
                }
            });
            // The login task is registered so that detaching the view destroys it with
            // mDestroyables. The result handler is not, so it still runs and releases the lock.
            mDestroyables.addTask(t);

            t.whenDone(Exec.inMain(), result -> onLoginResult(windowToken, result));
        }
    }

    /**
     * Runs on the main thread. A failure clears mOnLogin, so the next attempt uses the built-in
     * flow. The result is returned unchanged.
     */
    private Result onLoginResult(IBinder uToken, Result<CMPSession, AsyncErr> session) {
        // the task may also have been cancelled, so unlock in any case
        mUILock.unlock();

        if (session.isOk()) {
            onLogin();
            UtilsAndroid.closeKeyboard(getContext(), uToken);
        } else {
            mOnLogin = null;
        }
        return session;
    }

    /**
     * forgot password
     */
    protected void forgotPassword(View view) {
        // An invalid e-mail stops the request with a message dialog that has an empty title.
        if (!validateEmail()) {

            DialogBuilderFactory.showMessageDialog(getContext(), TextRes.from(""),
                    TextRes.from(R.string.cmp_login_error_invalid));
            return;
        }

        if (mOnForgotPassword != null) {
            mOnForgotPassword.onClick(view);
        } else {
            if (!mUILock.tryLock()) {
                return;
            }
            // The lock is held only for the duration of this call.
            SourceCWCloud.onClickForgotPassword(getContext(), this);
            mUILock.unlock();
        }
    }

    /**
     * clicked the register button
     */
    protected void clickRegister(View view) {
        if (mOnRegister != null) {
            mOnRegister.onClick(view);
        } else {
            if (!mUILock.tryLock()) {
                return;
            }
            // The lock stays held until the register dialog's future calls back.
            SettableFuture<SourceCWCloud.IViewCMPLogin> f = SettableFuture.create();
            SourceCWCloud.AuthOptions o = createAuthOptions();
            SourceCWCloud.showRegisterDialog(getContext(), f, getUser(), getPwd(),
                    SourceCWCloud.getProjectListCmpLogin(getContext(), this, o), o);
            f.addCallback(new PostFutureCallback<SourceCWCloud.IViewCMPLogin>() {
                @Override
                protected void onCompleted(SourceCWCloud.IViewCMPLogin user) {
                    // Listeners are cleared first, so the following login call takes the built-in
                    // background path.
                    resetListeners();
                    login(ViewCmpLogin.this);
                }

                @Override
                protected void onFailed(Throwable t) {
                    mUILock.unlock();
                }

                @Override
                protected void onCancelled(SourceCWCloud.IViewCMPLogin result) {
                    mUILock.unlock();
                }

                @Override
                public void onFinished() {
                    mUILock.unlock();
                }
            });
        }

    }

    /**
     * click on advertisement message
     */
    protected void clickAdvertisement(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getContext().getResources().getString(R.string.online_projects_url)));
        // NEW_TASK is required when startActivity is called from a Context that is not an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    /**
     * callback when has been successfully logged into the service
     */
    protected abstract void onLogin();

    /**
     * reset the listeners.
     * <p/>
     * When listeners exists, the views will call the listener methods
     */
    public void resetListeners() {
        mOnForgotPassword = null;
        mOnLogin = null;
        mOnRegister = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels pending login tasks. Their result handler still runs and releases the lock.
        mDestroyables.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The previous instance was destroyed on detach, so a fresh one is needed. reinit then
        // rebuilds the form on every attach.
        mDestroyables = new Destroyables();
        reinit();
    }

    @Override
    public CMPSession getUploadOnlySession() {
        return mUploadOnlySession;
    }

    @Override
    public void setUploadOnlySession(CMPSession session) {
        mUploadOnlySession = session;
    }

    @Override
    public View getView() {
        return this;
    }
}
