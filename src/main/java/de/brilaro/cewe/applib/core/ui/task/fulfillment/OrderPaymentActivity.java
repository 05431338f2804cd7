/*
 * Runs the web-form payment step of an order and turns its outcome into a ProviderResponse for the
 * fulfillment processor. executeFormbasedPayment creates a fresh future in mSyncLock and posts
 * handlePayment, which shows a ViewPurchase built around that future. It then polls the future
 * every 50 ms until a response arrives or mExitRequested is signalled. checkForPayment also
 * completes the future, by matching a callback URI delivered through onCreate or onNewIntent
 * against the configured success and failure URLs. The static PURCHASE_VIEW carries the current
 * view across activity recreation, and setRepeat tells the event queue whether the pending payment
 * event must be delivered again.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderPaymentActivity extends OrderBaseActivity {

    /**
     * Key under which getLaunchIntent stores the purchase id that onCreate reads back.
     */
    private static final String EXTRA_PURCHASE_ID = "extra_purchase_id";
    /**
     * Static so that it outlives the activity instance: onSaveInstanceState parks the live view
     * here and the next handlePaymentFormDialog adopts it instead of building a new one;
     * setRepeat(false) and goBackToConfirmation clear it.
     */
    public static ViewPurchase PURCHASE_VIEW;
    private XTCIFulfillmentProcessor.PurchaseFormPaymentContext paymentContext;
    /**
     * Signalled by cancelSyncLocks and onDestroy; it ends the polling loop in
     * executeFormbasedPayment, which then returns null.
     */
    private SimpleCondition mExitRequested = new SimpleCondition();
    /**
     * Future for the current payment, replaced on every executeFormbasedPayment call; it is null
     * until the first call, so checkForPayment on a fresh instance ends in its catch branch.
     */
    private SettableFuture<ProviderResponse> mSyncLock;
    /**
     * Completed with the payment page's certificate; it is created in onCreate, before
     * handlePaymentFormDialog registers on it, and is passed into a newly built ViewPurchase.
     */
    private SettableFuture<SslCertificate> mSslInformation;
    private Bundle mSavedState = null;
    /**
     * Guards mActionMenu and the attaching of mOnSslInfo, because the menu may be created before
     * or after the certificate callback runs; whichever comes second attaches the listener.
     */
    private final Object menuLock = new Object();
    private Menu mActionMenu;
    private MenuItem.OnMenuItemClickListener mOnSslInfo;
    private ViewPurchase mCurrentPurchaseView;
    /**
     * Starts true and only cancelSyncLocks sets it false; it decides whether leaving the polling
     * loop on exit also stops the event being repeated.
     */
    private AtomicBoolean mRepeatEvent = new AtomicBoolean(true);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        synchronized (menuLock) {
            getMenuInflater().inflate(R.menu.topbar_website_payment_menu, menu);
            mActionMenu = menu;
            // If the certificate arrived before the menu existed, its stored listener is attached
            // here.
            if (mOnSslInfo != null) {
                mActionMenu.findItem(R.id.ssl_information).setOnMenuItemClickListener(mOnSslInfo);
            }
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        mSslInformation = SettableFuture.create();
        // getLaunchIntent writes this extra as a String, so the cast holds for intents built
        // there.
        String id = (String) getIntent().getSerializableExtra(EXTRA_PURCHASE_ID);
        if (id != null) {
            setActivePurchaseId(id);
        }
        // A launch carrying a URI is a redirect back from the payment page, and its result goes to
        // checkForPayment.
        if(getIntent().getData()!=null){
            checkForPayment(getIntent().getData().toString());
        }
        // Kept so that a newly built ViewPurchase can restore from it.
        if (savedInstanceState != null) {
            mSavedState = savedInstanceState;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    String getActionbarTitle() {
        return getResources().getString(R.string.payment);
    }

    @Override
    public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress fulfillmentProgress) {
        // Any fulfillment progress report hands control over to the transfer screen through
        // forwardToUpload.
        forwardToUpload();
    }

    @Override
    public void notifyOrders(List<String> list) {
        final Logger l = LoggerFactory.getLogger("PAYMENT");
        l.info("Notified orders");
    }

    @Override
    public void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress producerProgress) {
        forwardToUpload();
    }

    @Override
    public void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress areaProducerProgress) {
        final Logger l = LoggerFactory.getLogger("PAYMENT");
        l.info("Progress with area");
    }

    @Override
    public void signalCancellationNoLongerPossible() {

    }

    @Override
    protected void cancelSyncLocks() {
        super.cancelSyncLocks();
        // Clearing the flag before signalling means the loop, once it sees the signal, also turns
        // repetition off, so the cancelled payment event is not delivered again.
        mRepeatEvent.set(false);
        mExitRequested.signal();
    }

    /**
     * Sets whether the event queue redelivers the current event. false also drops the parked
     * PURCHASE_VIEW, since the payment it belonged to is settled. On interrupt the thread's
     * interrupt flag is restored and the method carries on.
     */
    protected void setRepeat(boolean repeat) {
        try {
            getEventQueue().repeatCurrentEvent(repeat);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            ex.printStackTrace();
        }
        if (!repeat) {
            PURCHASE_VIEW = null;
        }
    }

    /**
     * Blocks its caller until the payment yields a response or an exit is requested. Repeat is
     * switched on first, so the event stays queued for redelivery if the activity goes away
     * mid-payment; it is switched off once a response arrives.
     */
    @Override
    public ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext paymentContext) {
        setRepeat(true);
        mSyncLock = SettableFuture.create();
        post(() -> {
            handlePayment(mSyncLock, paymentContext);
        });
        // Waiting in 50 ms slices rather than one unbounded get lets the loop notice
        // mExitRequested; for example, a response set after 120 ms is returned by the third wait.
        while (!mExitRequested.isSignaled()) {
            try {
                ProviderResponse pr = mSyncLock.get(50, TimeUnit.MILLISECONDS);
                setRepeat(false);
                Log.d(getClass(), "got Payment response");
                return pr;
            } catch (TimeoutException e) {
                //continue loop
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
                // A cancelled thread must not have the event delivered again.
                setRepeat(false);
                return null;
            } catch (ExecutionException e) {
                // A future that completed with a failure is rethrown unchecked to the caller.
                throw new RuntimeException(e);
            }
        }
        Log.d(getClass(), "exit requested. repeat=" + mRepeatEvent.get());
        // After onDestroy the flag is still true, so repeat stays on and the event reaches the
        // next frontend; after cancelSyncLocks it is false and repetition stops.
        if (!mRepeatEvent.get()) {
            setRepeat(false);
        }
        return null;
    }

    /**
     * Logs the order id and, when present, the project ids and the amount, then builds the form
     * UI.
     */
    private void handlePayment(final SettableFuture<ProviderResponse> syncLock,
            final XTCIFulfillmentProcessor.PurchaseFormPaymentContext paymentContext) {
        LoggerFactory.getLogger(getClass()).info("requesting payment for {}", paymentContext.getOrderId());
        if (paymentContext.getProjectIds() != null) {
            LoggerFactory.getLogger(getClass()).info("contains projects {}",
                    Collections.toString(paymentContext.getProjectIds()));
        }
        if (paymentContext.getMoney() != null) {
            LoggerFactory.getLogger(getClass()).info("price to pay {}", paymentContext.getMoney());
        }
        handlePaymentFormDialog(syncLock, paymentContext);
    }

    /**
     * Titles the action bar with the declaration position, registers the SSL-info handler on
     * mSslInformation, and then, in a separate handler post, installs the purchase view for
     * syncLock.
     */
    private void handlePaymentFormDialog(final SettableFuture<ProviderResponse> syncLock,
            final XTCIFulfillmentProcessor.PurchaseFormPaymentContext paymentContext) {
        ActionBar actbar = getSupportActionBar();
        // getDeclarationNo is zero-based, so declaration 0 of 2 shows "1 / 2" after the payment
        // label; when an amount is known, the formatted title_payment_order string replaces this
        // title.
        String noOfNoOfMax =
                getResources().getString(R.string.payment) + " " + (paymentContext.getDeclarationNo() + 1) + " / " + paymentContext
                        .getMaxDeclarations();
        if (paymentContext.getMoney() != null) {
            noOfNoOfMax = getResources().getString(R.string.title_payment_order,
                    (paymentContext.getDeclarationNo() + 1) + "",
                    paymentContext.getMaxDeclarations() + "",
                    Formatter.formatMoney(this, paymentContext.getMoney()));
        }
        actbar.setTitle(noOfNoOfMax);

        this.paymentContext = paymentContext;
        mSslInformation.addCallback(new PostFutureCallback<SslCertificate>() {
            @Override
            protected void onCompleted(final SslCertificate sslCertificate) {
                if (sslCertificate == null) {
                    throw new RuntimeException("TODO: Unsecure connection");
                } else {
                    // The listener shows the subject, issuer and validity dates of the certificate
                    // in a dialog, setting each part only when the certificate has it.
                    mOnSslInfo = menuItem -> {
                        ViewSSLInformation v = new ViewSSLInformation(OrderPaymentActivity.this);
                        if (sslCertificate.getIssuedTo() != null) {
                            v.setIssuedToCommonName(sslCertificate.getIssuedTo().getCName());
                            v.setIssuedToOrganizationName(sslCertificate.getIssuedTo().getOName());
                            v.setIssuedToOrganizationalUnitName(sslCertificate.getIssuedTo().getUName());
                        }
                        if (sslCertificate.getIssuedBy() != null) {
                            v.setIssuedByCommonName(sslCertificate.getIssuedBy().getCName());
                            v.setIssuedByOrganizationName(sslCertificate.getIssuedBy().getOName());
                            v.setIssuedByOrganizationalUnitName(sslCertificate.getIssuedBy().getUName());
                        }
                        if (sslCertificate.getValidNotAfterDate() != null) {
                            v.setValidNotAfterDate(sslCertificate.getValidNotAfterDate());
                        }
                        if (sslCertificate.getValidNotBeforeDate() != null) {
                            v.setValidNotBeforeDate(sslCertificate.getValidNotBeforeDate());
                        }

                        Dlg.buildContent(OrderPaymentActivity.this)
                                .setContent(v, Gravity.CENTER).addButtonOk(Dialog::dismiss)
                                .freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER)
                                .create().show();
                        return true;
                    };
                    // If the menu does not exist yet, onCreateOptionsMenu attaches mOnSslInfo
                    // later under the same lock.
                    synchronized (menuLock) {
                        if (mActionMenu != null) {
                            mActionMenu.findItem(R.id.ssl_information).
                                    setOnMenuItemClickListener(mOnSslInfo);
                        }
                    }
                }
            }
        });
        HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
            @Override
            public void run() {
                syncLock.addCallback(new PostFutureCallback<ProviderResponse>() {
                    @Override
                    protected void onCompleted(final ProviderResponse providerResponse) {

                    }

                    @Override
                    protected void onFailed(final Throwable t) {
                        super.onFailed(t);
                    }
                });

                // Without a parked view, a fresh one is built with the saved state. Otherwise the
                // parked view is taken over, the static is cleared so it is reused only once, and
                // the view is pointed at the new future. In both cases any previous view is
                // removed first, so mContent holds only one.
                if (PURCHASE_VIEW == null) {
                    if (mCurrentPurchaseView != null) {
                        mContent.removeView(mCurrentPurchaseView);
                    }
                    mCurrentPurchaseView =
                            new ViewPurchase(OrderPaymentActivity.this, paymentContext, syncLock, mSslInformation,
                                    mSavedState);
                } else {
                    if (mCurrentPurchaseView != null) {
                        mContent.removeView(mCurrentPurchaseView);
                    }
                    mCurrentPurchaseView = PURCHASE_VIEW;
                    PURCHASE_VIEW = null;
                    mCurrentPurchaseView.setNewProviderResponse(syncLock);
                }


                addView(mCurrentPurchaseView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * Acts only when mChangeActivity yields true: the event queue loses its frontend and the
     * current event is re-queued so the transfer activity receives it, and then this activity
     * finishes.
     */
    public void forwardToUpload() {
        if (mChangeActivity.getUninterruptibly()) {
            final Logger l = LoggerFactory.getLogger("PAYMENT");
            l.info("Forward onto transfer");
            try {
                getEventQueue().setFrontend(null);
                getEventQueue().repeatCurrentEvent();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            OrderTransferActivity.launch(OrderPaymentActivity.this);
            finish();
        }
    }

    /**
     * Builds the intent whose purchase id onCreate restores.
     */
    public static Intent getLaunchIntent(Context ctx, String purchaseId) {
        Intent mServiceIntent = new Intent(ctx, OrderPaymentActivity.class);
        mServiceIntent.putExtra(EXTRA_PURCHASE_ID, purchaseId);
        return mServiceIntent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoggerFactory.getLogger(OrderPaymentActivity.class).debug("onResume");
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LoggerFactory.getLogger(OrderPaymentActivity.class).debug("onRestoreInstanceState");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        LoggerFactory.getLogger(OrderPaymentActivity.class).debug("onSaveInstanceState");
        // Parks the live view in the static so a recreated instance continues the same form
        // instead of building a new one.
        if (mCurrentPurchaseView != null) {
            PURCHASE_VIEW = mCurrentPurchaseView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(getClass(), "onDestroy");
        // Releases a caller blocked in executeFormbasedPayment, which returns null with repeat
        // left on unless cancelSyncLocks ran.
        mExitRequested.signal();
        removeAllViews();
    }



    @Override
    protected void goBackToConfirmation() {
        // Leaving for confirmation drops the parked view so that a later payment starts with a new
        // one.
        PURCHASE_VIEW = null;
        super.goBackToConfirmation();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        LoggerFactory.getLogger(OrderPaymentActivity.class).debug("onNewIntent");
        Uri uri = intent.getData();
        if (uri != null) {
            checkForPayment(uri.toString());
        }
    }

    /**
     * Matches the callback URI by prefix. The success URL yields a successful ProviderResponse and
     * records an analytics event in a forked task; the failure URL yields a failed one; anything
     * else yields null. The result completes mSyncLock, waking executeFormbasedPayment.
     */
    private void checkForPayment(String urlCallback) {
        XTCIFulfillmentProcessor.PaymentUrlParameter mParameter = getPaymentURLs(this);

        ProviderResponse pr = null;
        if (urlCallback.startsWith(mParameter.getSuccessURL())) {
            Forked.forkRunIgnoreInterrupt(() -> AbsApplicationCewe.getAnalytics(getApplicationContext())
                    .eventOrder(OrderAction.PAYMENT_SUCCESSFUL));
            pr = new ProviderResponse(true, "Payment Successfull", null);
            Toast.makeText(this, getString(R.string.ordering_stage_success), Toast.LENGTH_SHORT).show();
        } else if (urlCallback.startsWith(mParameter.getFailureURL())) {
            pr = new ProviderResponse(false, "Payment Failed", null);
            Toast.makeText(this, getString(R.string.unconfirmed_order_unfinished_title), Toast.LENGTH_SHORT).show();
        }
        // If set throws, for example because mSyncLock is still null when no payment is pending in
        // this instance, the user is sent back to the start screen with tabs cleared.
        try {
            mSyncLock.set(pr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(OrderPaymentActivity.class, "Started with issues so I start the ActivityCeweFotowelt");
            goToPhotoworldAgain();
        }
    }
    private void goToPhotoworldAgain() {
        ProjectSpecifics.backToStartAfterCheckout(this, AbsActivityCewe.TabStrategy.CLEAR);
    }
}
