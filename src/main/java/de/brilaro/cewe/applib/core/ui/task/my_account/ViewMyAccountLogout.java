/*
 * Builds a panel holding a logout button from a layout resource and wires the whole logout flow
 * into its click handler. A click clears the stored cart password, puts the button into a disabled
 * loading state and starts an asynchronous logout through the given service. On completion the
 * button is enabled again and the optional success runnable runs. On failure the button is enabled
 * again, an exception dialog is shown and then the optional error runnable runs.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

/**
 * A panel which omit the logout with a button behind.
 * <p>
 * When the button is pressed the logout request is send. The panel handles the logic and the view.
 */
public class ViewMyAccountLogout extends FrameLayout {

    private FutureManager mFutureManager;

    /**
     * Create the View
     *
     * @param onError if the logout call failed
     * @param onSuccess the logout was successfully call
     */
    public ViewMyAccountLogout(final Context context, final XTCIService conn, final Runnable onError,
                               final Runnable onSuccess) {
        super(context);

        // The layout is inflated without a parent, so its root's layout attributes are not
        // applied, and addView then gives it this frame's default parameters.
        View myAccount = LayoutInflater.from(context).inflate(R.layout.my_account_logout, null);
        addView(myAccount);
        mFutureManager = new SilentFutureManager();


        // The cast requires button_logout in this layout to be a ButtonWithLoadingIndicator,
        // otherwise construction fails with a ClassCastException.
        final ButtonWithLoadingIndicator button = (ButtonWithLoadingIndicator) myAccount.findViewById(R.id.button_logout);

        button.setText(getContext()
                               .getString(R.string.my_account_logout_button_text));

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CWMCart mCart = UIController.getInstance(context)
                        .getCEWE().getModule(CWMCart.class);
                // The password is cleared before the request is sent, so it is gone even when the
                // logout later fails.
                mCart.clearPassword();
                // The disabled loading state blocks further taps while the request is pending, and
                // each of the two callback paths restores ENABLED.
                button.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
                DefaultFutureManager.getInstance(context)
                        .prepare(conn.logoutAsync())
                        .attach()
                        .addCallback(new PostFutureCallback<Void>() {
                            @Override
                            protected void onCompleted(Void aVoid) {
                                button.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                // Either runnable may be null, so callers can omit the one they do
                                // not need.
                                if(onSuccess != null) {
                                    onSuccess.run();
                                }
                            }

                            @Override
                            protected void onFailed(Throwable throwable) {
                                button.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                // The dialog is shown before onError runs.
                                DefaultFutureManager
                                        .showExceptionDialog(getContext(), throwable, null, null, null);
                                if(onError != null) {
                                    onError.run();
                                }
                            }
                        });
            }
        });
    }


}
