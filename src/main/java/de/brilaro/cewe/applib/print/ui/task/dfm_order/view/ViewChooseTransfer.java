/*
 * Lets the user choose cable transfer or internet transfer for a DFM order. The constructor
 * inflates two tiles through UIController.asyncViewInit and enables each one from
 * UIS_DfmChooseTransfer's checks on the cart and the XTCI service. It then wires their clicks,
 * adds the layout and signals mLoaded. A click records the input source on the cart and stores the
 * transfer mode in mOrder through DfmOrderManager. It then moves forward to checkout, or, for
 * cable transfer paid in store, to the collection code screen. setModel must have supplied mOrder
 * before any click.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmNonStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;

public class ViewChooseTransfer extends FrameLayout {
    /**
     * Built with main::runLater, while the other views here use main::runNow. Callbacks queued on
     * it go through that runner.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runLater);
    /**
     * Set by setModel and read by both click handlers when they update the order.
     */
    DfmOrder mOrder;

    public ViewChooseTransfer(Context context) {
        this(context, null);
    }

    public ViewChooseTransfer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewChooseTransfer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        UIController.asyncViewInit(() -> {
            final ViewGroup contentLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dfm_choose_transfer, this, false);
            final ViewDfmChooseTile tilePayInStore = (ViewDfmChooseTile) contentLayout.findViewById(R.id.tile_pay_at_store);
            final ViewDfmChooseTile tilePayInApp = (ViewDfmChooseTile) contentLayout.findViewById(R.id.tile_pay_per_app);
            CWMCart cart = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMCart.class);

            try {
                final XTCIService xtci = AbsApplicationCewe.getXtciService(getContext());
                UtilDSError.handleErrors(getContext(), () -> {
                    boolean transferByCableEnabled = UIS_DfmChooseTransfer.isCableTransferPossible(getContext(), cart, xtci);
                    boolean transferByInternetEnabled = UIS_DfmChooseTransfer.isInternetTransferPossible(cart, xtci);

                    // If the cart is already set to pay in store, the store tile's note is
                    // cleared, so the enabled tile shows no note.
                    if (PaymentMethod.PAYMENT_AT_STORE == cart.getProperties().getPaymentMethod()) {
                        tilePayInStore.setActionNoteText(null);
                    }

                    tilePayInStore.setEnabled(transferByCableEnabled);
                    tilePayInStore.setAction(this::onClickTransferByCable);

                    tilePayInApp.setEnabled(transferByInternetEnabled);
                    tilePayInApp.setAction(this::onClickTransferByInternet);
                });
            } catch (InterruptedException e) {
                // On interruption both tiles are disabled, so neither transfer can be chosen
                // without a completed check.
                tilePayInStore.setEnabled(false);
                tilePayInApp.setEnabled(false);
            }

            // The layout is added before mLoaded is signalled. setModel's callback finds the tile
            // with findViewById, which searches only this view's children.
            main.runNow(() -> {
                addView(contentLayout);
            });

            mLoaded.signal();
        });
    }

    public void setModel(final DfmOrder order) {
        mOrder = order;
        mLoaded.then(() -> {
            // The tile is looked up by id rather than kept in a field. This works because
            // contentLayout has been added by the time mLoaded is signalled.
            ViewDfmChooseTile tile = (ViewDfmChooseTile) findViewById(R.id.tile_pay_per_app);
            tile.setInfoText(getContext().getResources().getText(R.string.dfm_choose_transfer_internet_info));
            // The apex hint is set only for apex orders. Other orders leave the tile's additional
            // text as it was.
            if (order.isApex()) {
                tile.setAdditionalText(getContext().getResources().getText(R.string.dfm_choose_transfer_apex_hint));
            }
        });
    }

    void onClickTransferByInternet() {
        Log.d(getClass(), "clickTransferByInternet");
        // The cart change, the order update and the navigation all run inside one runnable handed
        // to WaitingDialog.forRunnable.
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            CWMCart cart = AbsApplicationCewe.getInstance(getContext()).getCEWEModuleManager().getModule(CWMCart.class);
            cart.getProperties().setInputSource(InputSource.INTERNET);
            // commitNow writes the input source before the order is updated and the screen
            // changes.
            cart.commitNow();
            DfmOrderManager.updateOrder(getContext(), mOrder, () -> mOrder.setTransferOnline(true));
            goToCheckout();
        });
    }

    void onClickTransferByCable() {
        Log.d(getClass(), "clickTransferByCable");

        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            final CWMCart cart = AbsApplicationCewe.getInstance(getContext()).getCEWEModuleManager().getModule(CWMCart.class);
            cart.getProperties().setInputSource(InputSource.KIOSK);
            cart.commitNow();
            DfmOrderManager.updateOrder(getContext(), mOrder, () -> mOrder.setTransferOnline(false));
            // Cable transfer paid in store skips checkout and goes straight to the non-sticky code
            // screen for mOrder. Every other payment method goes through checkout, as the internet
            // path does.
            if (PaymentMethod.PAYMENT_AT_STORE == cart.getProperties().getPaymentMethod()) {
                final UIController uiController = UIController.getInstance(getContext());
                UIStates.setGoing(UIStates.UIDirection.Forward, uiController, () -> new UIS_DfmNonStickyCode(uiController, mOrder));
            } else {
                goToCheckout();
            }
        });
    }

    void goToCheckout() {
        try {
            // main.ran runs the forward switch on the main thread, and the express checkout state
            // is created with true as its second argument.
            main.ran(() -> UIStates.setGoing(UIStates.UIDirection.Forward, (AbsActivityCewe) getContext()
                    , () -> new UIS_CheckoutExpress<>(UIController.getInstance(getContext()), true)
            ));
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Empty hook that a subclass may override.
     */
    protected void onError(Throwable t) {
    }
}
