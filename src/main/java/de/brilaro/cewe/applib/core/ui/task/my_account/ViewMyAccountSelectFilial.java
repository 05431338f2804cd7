/*
 * Opens a store picker dialog as soon as the view is constructed and applies the user's choice.
 * Cancelling, choosing nothing or choosing a location without an id runs onCancel through
 * main.run. Otherwise a forked task sends the chosen id to the service as the user's last
 * location. If a cart with properties exists, the task also writes the id into it and commits.
 * After that, onSuccess is posted through main.run. The three caught exception types instead show
 * an exception dialog and run onError through main.run. The view adds no content of its own; it
 * only hosts this flow.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.shoppingcart.Cart;

import java.io.IOException;

/**
 * Displays a filial selection box and uses the selection to select a new filial.
 */
public class ViewMyAccountSelectFilial extends View {

    public ViewMyAccountSelectFilial(Context context, XTCIService conn, Runnable onError,
                                     Runnable onSuccess, Runnable onCancel) {
        super(context);

        // Creating the view opens the dialog immediately, so constructing it starts the selection.
        LocationFinderFactory.getInstance().showDialog(context, true, R.string.my_account_change_last_store_button_text,
                R.string.my_account_overview_change_last_shop, finder -> {
                    CWMXTCIService cwmXtciService = UIController.getInstance(context).getCEWE().getModule(
                            CWMXTCIService.class);
                    // The search is restricted to stores taken from the service module's
                    // configuration.
                    finder.search(LocationQuery.queryStores(cwmXtciService.getConfigurationAbstraction()));
                }, (location, aborted) -> {
                    // The conditions short-circuit, so get() is only reached when a location is
                    // present.
                    if (!location.isPresent() || location.get().getLocId() == null || aborted) {
                        main.run(onCancel);
                    } else {
                        final int pofId = (int) location.get().getLocId().getValue();
                        // The service update and the cart commit run on a forked task. Each result
                        // is handed back through main.run.
                        Forked.forkRunIgnoreInterrupt(() -> {
                            try {
                                // The user is identified by the login name read from the same
                                // connection.
                                conn.updateUserLastLocationId(conn.getLoginName(), pofId);

                                Cart cart = AbsApplicationCewe.getMCart(context)
                                        .getCartmanager().getCart();
                                // With no cart, or a cart without properties, the cart step is
                                // skipped but onSuccess still runs.
                                if (cart != null) {
                                    if (cart.getProperties() != null) {
                                        java.util.Map<String, String> cartProperties = cart.getProperties();
                                        // The properties map is wrapped, the point-of-sale id is
                                        // set on it, and the resulting map is written back before
                                        // commit.
                                        CEWECartProperties ceweCartProperties = new CEWECartProperties(
                                                cartProperties);
                                        ceweCartProperties.setPointOfSalesLocationId(pofId);
                                        cart.setProperties(ceweCartProperties.getProperties());
                                        cart.commit();
                                    }
                                }

                                // onSuccess runs only after both the service update and any cart
                                // commit have finished without one of the caught exceptions.
                                main.run(onSuccess);
                            } catch (final XTCIServiceException | XTCIException | IOException e) {
                                main.run(() -> {
                                    DefaultFutureManager
                                            .showExceptionDialog(getContext(), e, null, null, null);
                                    // Only onError is null-checked, while onSuccess and onCancel
                                    // are passed to main.run as given.
                                    if (onError != null) {
                                        onError.run();
                                    }
                                });
                            }
                        });
                    }
                });

    }
}
