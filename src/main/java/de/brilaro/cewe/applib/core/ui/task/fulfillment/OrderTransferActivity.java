/*
 * Shows transfer progress while OrderBaseActivity runs the fulfillment and calls back into this
 * class. Progress and produced-product callbacks are forwarded to a ViewProgressNew on the main
 * thread. A form-based payment request hands off to OrderPaymentActivity and closes this screen.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.ArticleNameUtil;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;

import java.util.List;

public class OrderTransferActivity extends OrderBaseActivity {

    private ViewProgressNew mProgress;
    private ArticleNameUtil mArticleNameUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = new ViewProgressNew(this);
        // Starts at 50 so the bar is half full before any progress arrives.
        mProgress.setProgress(50.0F);
        // -1 is MATCH_PARENT for both width and height.
        addView(mProgress, new LinearLayout.LayoutParams(-1, -1));
        mArticleNameUtil = new ArticleNameUtil(this);
        // Both fields are assigned before the base init runs, because the callbacks below
        // dereference them.
        super.init();
    }

    @Override
    String getActionbarTitle() {
        return getResources().getString(R.string.nav_transfer);
    }

    @Override
    public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress fulfillmentProgress) {
        // Callbacks may arrive off the UI thread, so view updates go through main.runNow.
        main.runNow(() -> mProgress.onProgress(fulfillmentProgress));
    }

    @Override
    public void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress producerProgress) {
        // The article-name lookup runs on the calling thread; only the view update is handed to
        // main.
        String articleName = mArticleNameUtil.getArticleName(producerProgress.getPrjId());
        main.runNow(() -> mProgress.setNextProduct(articleName));
    }

    @Override
    public void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress areaProducerProgress) {
        String articleName = mArticleNameUtil.getArticleName(areaProducerProgress.getPrjId());
        main.runNow(() -> mProgress.setNextProduct(articleName));
    }

    @Override
    public void notifyOrders(List<String> orderIds) {
        // not needed
    }

    @Override
    public ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext purchaseFormPaymentContext) {
        // Passes null to the payment launch intent and returns a null ProviderResponse, closing
        // this screen instead of answering the payment in place.
        startActivity(OrderPaymentActivity.getLaunchIntent(this, null));
        finish();
        return null;
    }

    @Override
    public void signalCancellationNoLongerPossible() {
        // nothing to do
    }

    public static void launch(Context context) {
        context.startActivity(getLaunchIntent(context));
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, OrderTransferActivity.class);
    }
}
