/*
 * Builds the account overview header: a greeting title that starts as the generic account label
 * and is replaced once the billing address arrives, followed, when a last store is known, by a
 * ViewLastFilial panel. The two lookups run independently of each other. A failed address lookup
 * leaves a greeting without a name, shows the error and calls onError, while a failed store lookup
 * adds nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountGreeting extends LinearLayout {

    public ViewMyAccountGreeting(final UIController controller, final XTCIService service, final Runnable onError) {
        super(controller.getContext());

        setOrientation(VERTICAL);

        LinearLayout userDataLayout = new LinearLayout(getContext());
        userDataLayout.setOrientation(VERTICAL);
        final TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setText(R.string.nav_account);
        title.setTextAppearance(getContext(), R.style.TextAppearance_Small);
        userDataLayout.addView(title);
        // Twice the shared margin, used on all sides of both the greeting block and the store
        // panel.
        final int padding = UIProperties.GetMargin() * 2;
        userDataLayout.setPadding(padding, padding, padding, padding);

        service.getBillingAddressAsync().addCallback(new PostFutureCallback<Address>() {
            @Override
            protected void onCompleted(final Address result) {
                // With first name "Ann" and last name "Lee" the name becomes "Ann Lee".
                String name = result.getFirstname() + " " + result.getLastname();
                final String text = getContext().getString(R.string.my_account_overview_greeting_text, name);
                title.setText(text);
            }

            @Override
            protected void onFailed(final Throwable e) {
                // Failure still replaces the default label, formatting the greeting with an empty
                // name.
                final String text = getContext().getString(R.string.my_account_overview_greeting_text, "");
                title.setText(text);
                DefaultFutureManager.showExceptionDialog(getContext(), e, null, null, null);

                if (onError != null) {
                    onError.run();
                }
            }
        });
        // Added before the store lookup can finish, so the store panel, appended later, sits below
        // the greeting.
        addView(userDataLayout);

        service.getLastStoreAsync().addCallback(new FutureCallback<StoreLocation>() {
            @Override
            public void onSuccess(final StoreLocation result) {
                // A null store means no panel is added.
                if (result != null) {
                    // This callback adds the panel through main.run, unlike the address callback,
                    // which sets the title directly.
                    main.run(() -> {
                        LinearLayout vFiliale = new ViewLastFilial(controller.getContext(), result);
                        vFiliale.setPadding(padding, padding, padding, padding);
                        addView(vFiliale);
                    });
                }
            }

            // Errors are ignored here: no store panel and no dialog.
            @Override
            public void onFailure(final Throwable ex) {
            }
        });
    }

}
