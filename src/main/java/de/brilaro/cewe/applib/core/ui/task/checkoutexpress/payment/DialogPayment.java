/*
 * Shows a payment-selection overlay during express checkout and passes its outcome to a
 * ListenerPayment. On abort the listener's onCancel runs. On a non-null selection, a
 * touch-blocking overlay covers the screen while the cart module is fetched on a forked thread.
 * Back on the main thread, the chosen payment is written into the cart properties and onValid
 * runs. In both cases the dialog is dismissed through postIn rather than at once, and unhandled
 * overlay errors go to the express checkout's onCritFail.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.Context;
import android.content.DialogInterface;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.dialog.TouchBlockOverlay;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.core.concurrent.Forked;

public class DialogPayment {

    /**
     * Runs the runnable on the main thread after it has been re-posted the given number of times.
     */
    private static void postIn(final int times, final Runnable runnable) {
        main.runLater(() -> {
            // Zero and negative counts both end the recursion; for example, postIn(10, r) queues
            // 11 main-thread posts in a chain before r runs, and postIn(0, r) still posts once.
            if (times <= 0) {
                runnable.run();
            } else {
                postIn(times - 1, runnable);
            }
        });
    }

    public interface ListenerPayment {
        void onCancel();

        void onValid();
    }

    public static void show(final Context ctx, final CartState cartState, final Payment currentPayment, final ListenerPayment listenerPayment, final ExpressCheckout expressCheckout) {
        final PaymentSelectionOverlay overlay = new PaymentSelectionOverlay(ctx);
        overlay.setOnAbortListener(new PaymentSelectionOverlay.OnAbortListener() {
            @Override
            public void onAbort(DialogInterface dialog) {
                listenerPayment.onCancel();
                postIn(10, dialog::dismiss);
            }
        });

        overlay.setOnSuccessListener(new PaymentSelectionOverlay.OnSuccessListener() {
            @Override
            public void onSuccess(DialogInterface dialog, PaymentSelectionAdapter.PaymentModel selection) {
                // With nothing chosen, an alert is shown and the overlay stays open; neither
                // listener callback runs.
                if (selection == null) {
                    DialogBuilderFactory
                            .showMessageDialog(ctx, null, TextRes.from(R.string.alert_choose_payment))
                            .show_2();
                    return;
                }

                final TouchBlockOverlay block = new TouchBlockOverlay(ctx);
                block.show();
                // getMCart runs off the main thread, and the block overlay keeps the user from
                // touching the dialog until the result is back on the main thread.
                Forked.forkRunIgnoreInterrupt(() -> {
                    final CWMCart cart = AbsApplicationCewe.getMCart(ctx);
                    main.runLater(() -> {
                        block.dismiss();

                        Payment payment = selection.getPayment();
                        CEWECartProperties prop = cart.getProperties();
                        prop.setPaymentMethod(payment.getMethod());
                        prop.setCreditCardType(payment.getCreditCard());
                        prop.setOnlineTransferMethod(payment.getOnlineTransferMethod());
                        // onValid fires only after all three payment properties are set, so the
                        // listener sees the updated cart.
                        listenerPayment.onValid();
                        postIn(10, dialog::dismiss);
                    });
                });
            }
        });

        overlay.setOnUnhandledErrorListener(expressCheckout::onCritFail);

        overlay.show(cartState, currentPayment);
    }
}
