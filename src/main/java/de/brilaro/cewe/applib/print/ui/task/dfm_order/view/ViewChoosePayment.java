/*
 * Offers two payment choices, paying in store or paying in the app, as two ViewDfmChooseTile
 * tiles. Inflation runs through UIController.asyncViewInitAtRuntime. Inside that step,
 * updateOptions enables each tile according to the order-at-home variants the XTCI service
 * supports, then mLoaded is signalled and the content is switched in. setChoiceActions hands its
 * runnables to mLoaded so that they reach tiles that already exist.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.OrderAtHomeVariant;
import de.brilaro.cewe.xtci.CodeException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.dsError.UtilDSError;

public class ViewChoosePayment extends LoadingFrame {
    private TriggerCondition mLoaded = new TriggerCondition(main::runNow);

    View mContent;
    ViewDfmChooseTile mTilePayInStore;
    ViewDfmChooseTile mTilePayInApp;

    public ViewChoosePayment(Context context) {
        this(context, null);
    }

    public ViewChoosePayment(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewChoosePayment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        UIController.asyncViewInitAtRuntime(this, () -> {
            mContent = LayoutInflater.from(getContext()).inflate(R.layout.dfm_choose_pay, this, false);
            mTilePayInStore = (ViewDfmChooseTile) mContent.findViewById(R.id.tile_pay_at_store);
            mTilePayInApp = (ViewDfmChooseTile) mContent.findViewById(R.id.tile_pay_per_app);

            // This runs before the signal, so the tiles' enabled states are set before any queued
            // choice actions are attached.
            updateOptions();
            mLoaded.signal();
            switchToView(mContent, null);
        });
    }

    public void setChoiceActions(Runnable payInStoreAction, Runnable payPerAppAction) {
        mLoaded.then(() -> {
            mTilePayInStore.setAction(payInStoreAction);
            mTilePayInApp.setAction(payPerAppAction);
        });
    }

    /**
     * Receives the CodeException caught in updateOptions. It is empty here, so a subclass
     * overrides it to react.
     */
    protected void onError(Throwable t) {
    }

    /**
     * Updates the enabled state of the {@link ViewDfmChooseTile} according to the supported
     * order-at-home variants.
     */
    protected void updateOptions() {
        try {
            UtilDSError.handleErrors(getContext(), () -> {
                XTCIService xtci = AbsApplicationCewe.getXtciService(getContext());

                boolean enableStoreOptions = OrderAtHomeVariant.hasSupportedCategory(xtci, OrderAtHomeVariant.Category.PayInStore);
                boolean enableAppOptions = OrderAtHomeVariant.hasSupportedCategory(xtci, OrderAtHomeVariant.Category.PayPerInternet);

                // When cable transfer with in-store payment is supported, the store tile's action
                // note is cleared. ViewDfmChooseTile hides a null note while the tile is enabled.
                if (OrderAtHomeVariant.TransferByCable_PayInStore.isSupported(xtci)) {
                    mTilePayInStore.setActionNoteText(null);
                }

                // A tile whose category has no supported variant is disabled, and
                // ViewDfmChooseTile.setEnabled then draws it grayed out.
                mTilePayInStore.setEnabled(enableStoreOptions);
                mTilePayInApp.setEnabled(enableAppOptions);

            });
        } catch (@SuppressWarnings("RedundantCatch") InterruptedException ignored) {
        } catch (CodeException e) {
            onError(e);
        }
    }
}
