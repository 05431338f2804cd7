/*
 * Starts the order transfer. It looks up the fulfillment processor in a forked task, then through
 * main.runNow shows a progress view, starts the foreground transfer service and, if no purchase is
 * active, begins or resumes one from the launch intent. The processor's progress callbacks update
 * the view with the current product name. When the processor requests a form-based payment, the
 * activity re-queues the current event for OrderPaymentActivity, launches it and finishes.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.future.CustomActionFutureManager;
import de.brilaro.cewe.applib.core.utils.ArticleNameUtil;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.util.LinkedList;
import java.util.List;

/**
 * Activity starts Foreground Service, managing the order processing
 */
public class OrderPreparationActivity extends OrderBaseActivity {


    /**
     * Intent keys for the purchase id to resume (null for a new purchase) and the serialized cart
     * calculations.
     */
    private static final String EXTRA_RESUME_ORDER = "resume_order_extra";
    private static final String EXTRA_CART_CALCULATIONS = "cart_calc_extra";
    private ViewProgressNew mProgress;
    private ArticleNameUtil mArticleNameUtil;
    private XTCIFulfillmentProcessor mFulfillmentProcessor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArticleNameUtil = new ArticleNameUtil(this);
        // The processor lookup runs in a forked task, and the UI work that depends on it is then
        // handed to main.runNow.
        Forked.forkRunIgnoreInterrupt(() -> {
            mFulfillmentProcessor = AbsApplicationCewe.getInstance(OrderPreparationActivity.this)
                    .getMFulfillment().getFulfillmentProcessor();

            main.runNow(() -> {
                String resumeId = null;
                CartOrderpartsCalculations cartOrders = null;
                Intent intent = getIntent();
                if (intent != null) {
                    resumeId = intent.getStringExtra(EXTRA_RESUME_ORDER);
                    cartOrders = (CartOrderpartsCalculations) intent.getSerializableExtra(EXTRA_CART_CALCULATIONS);
                }
                mProgress = new ViewProgressNew(OrderPreparationActivity.this);
                addView(mProgress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                super.init();
                OrderTransferForegroundService.startForegroundService(OrderPreparationActivity.this);
                // only start a new purchase when none is active yet
                if (mFulfillmentProcessor.getActivePurchases().size() <= 0) {
                    // Without cart calculations nothing can be purchased, so a message dialog is
                    // shown instead.
                    if (cartOrders != null) {
                        startOrResumePurchase(resumeId, cartOrders);
                    } else {
                        DialogBuilderFactory.showMessageDialog(OrderPreparationActivity.this, null, TextRes.from("No Cart availabe"));
                    }
                }
            });
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    String getActionbarTitle() {
        return getResources().getString(R.string.nav_transfer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the id that onSaveInstanceState stores under the same key.
        setActivePurchaseId(savedInstanceState.getString("activePurchaseId"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onSaveInstanceState(savedInstanceState, persistentState);
        savedInstanceState.putCharSequence("activePurchaseId", getActivePurchaseId());
    }

    /**
     * Runs on GCD under the "purchase" key, attached to a new CustomActionFutureManager. With an
     * id it resumes that purchase. Otherwise it records the content id of every cart order as
     * unconfirmed under "unfinished", calls purchase, and stores the returned id as the active
     * one.
     */
    private void startOrResumePurchase(String purchaseId, CartOrderpartsCalculations c) {
        FutureManager fm = getFutureManager();
        fm.prepare(GCD.submit("purchase", () -> {
            if (purchaseId != null) {
                setActivePurchaseId(purchaseId);
                mFulfillmentProcessor.resumeInterruptedPurchase(purchaseId);
            } else {
                List<String> ids = new LinkedList<>();
                for (Order order : AbsApplicationCewe.getMCart(OrderPreparationActivity.this).getCartmanager().getCart().getOrders()) {
                    ids.add(order.getContentId());
                }
                UnconfirmedOrdersToken.putUnconfirmed("unfinished", ids);
                XTCIFulfillmentProcessor.PaymentUrlParameter mParameter = getPaymentURLs(OrderPreparationActivity.this);
                setActivePurchaseId(mFulfillmentProcessor.purchase(c,AbsApplicationCewe.getInstance(
                        OrderPreparationActivity.this).getMXtciService().getXTCI(), true,mParameter));

            }
            return null;
        })).attach();
    }

    @Override
    public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress fulfillmentProgress) {
        // Progress is forwarded to the view through main.runNow.
        main.runNow(() -> {
            mProgress.onProgress(fulfillmentProgress);
        });
    }

    @Override
    public void notifyOrders(List<String> list) {
    }

    @Override
    public void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress producerProgress) {
        // The view shows the article name of the project currently being produced.
        mProgress.setNextProduct(mArticleNameUtil.getArticleName(producerProgress.getPrjId()));
    }

    @Override
    public void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress areaProducerProgress) {
        mProgress.setNextProduct(mArticleNameUtil.getArticleName(areaProducerProgress.getPrjId()));
    }

    @Override
    public void signalCancellationNoLongerPossible() {

    }

    /**
     * Does not pay here. If mChangeActivity yields true, it detaches this frontend and re-queues
     * the current event so OrderPaymentActivity receives it. It then launches that activity with
     * the active purchase id and finishes. Null is returned in every case.
     */
    @Override
    public ProviderResponse executeFormbasedPayment(
            final XTCIFulfillmentProcessor.PurchaseFormPaymentContext paymentContext) {

        if (mChangeActivity.getUninterruptibly()) {
            try {
                getEventQueue().setFrontend(null);
                getEventQueue().repeatCurrentEvent();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            startActivity(OrderPaymentActivity.getLaunchIntent(this, peekAndGetActivePurchaseId()));
            finish();

        }
        return null;
    }
    /**
     * Creates a new manager on every call, so each purchase task gets its own.
     */
    public FutureManager getFutureManager() {
        return new CustomActionFutureManager(this, null);
    }

    public static void launch(Context ctx, CartOrderpartsCalculations cart, String id) {
        ctx.startActivity(getLaunchIntent(ctx, cart, id));
    }

    /**
     * id may be null, which starts a new purchase instead of resuming one.
     */
    public static Intent getLaunchIntent(Context context, CartOrderpartsCalculations cart, String id) {
        Intent mServiceIntent = new Intent(context, OrderPreparationActivity.class);
        mServiceIntent.putExtra(EXTRA_RESUME_ORDER, id);
        mServiceIntent.putExtra(EXTRA_CART_CALCULATIONS, cart);
        return mServiceIntent;
    }

}
