/*
 * Runs the order screen during fulfillment. It opens the fulfillment event queue, registers itself
 * as the queue's frontend and answers the processor's callbacks: purchase complete, purchase
 * canceled, retry after an error, and duplicate check. The processor calls retryAgain and
 * disableDuplicateCheck on its own thread. Each call then blocks on a SettableFuture until a
 * dialog on the main thread resolves it, so the future's value tells the processor whether to
 * retry or continue. The order can be canceled from several places: the back key, the toolbar
 * navigation icon, error dialogs and purchase cancellation. These all end in cancel calls on the
 * XTCIFulfillmentProcessor and, for some of them, in finishing the activity.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.qos.logback.core.boolex.EvaluationException;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.DecodingException;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewOrderProject;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.GroupCheck;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.TextEmojiIssue;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.AuthContextProvider;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.XTCIFulfillmentFrontendService;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.ppm.validation.ProductionEmojiEmbeddingFailedException;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.TriggerValue;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Abstract base for the order screens. Until a subclass calls init, mIsInitiated stays unset.
 * Calls that wait on it (getEventQueue, getFulfillmentProcessor, onDestroy) wait, and the
 * onPause/onResume callbacks queued through then() have not run yet.
 */
public abstract class OrderBaseActivity extends AppCompatActivity implements XTCIFulfillmentFrontendService {

    /**
     * Package-private and abstract, so only subclasses in this package can supply the toolbar
     * title; onCreate reads it once.
     */
    abstract String getActionbarTitle();

    /**
     * getActivePurchaseId and onCancelOrderWithoutDialog read this through getUninterruptibly.
     * peekAndGetActivePurchaseId checks peek first, so it can return null without calling
     * getUninterruptibly.
     */
    private ConditionalValue<String> mActivePurchaseId = new ConditionalValue<>();
    /**
     * Root of the inflated order_activity_layout; addView and removeAllViews work on this layout,
     * not on the window.
     */
    protected LinearLayout mContent;
    // indicate if an activity change is allowed
    protected ConditionalBoolean mChangeActivity = new ConditionalBoolean();

    /**
     * Indicate whether this activity is currently valid, i.e. the fulfillment event queue has been obtained.
     */
    protected TriggerValue<Boolean> mIsInitiated = new TriggerValue<>();

    /**
     * Assigned on a background thread inside init. cancelOrder, delayOrderFinish and
     * onCancelOrderWithoutDialog dereference it directly, so they rely on init having finished.
     * getEventQueue and getFulfillmentProcessor wait on mIsInitiated first.
     */
    private FulfillmentEventQueue mFulfillmentEventQueue;
    private Dialog mDialogCancel;
    /**
     * The future that retryAgain or disableDuplicateCheck is currently blocked on, or null once a
     * value has been read. onDestroy fails it so that the blocked caller thread wakes up.
     */
    private SettableFuture<Boolean> mDialogSyncLock;
    /**
     * Receives every purchase id passed to onPurchaseCanceled; as a TreeSet it keeps them sorted
     * and stores a repeated id once.
     */
    private Set<String> mCanceledPurchases = new TreeSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with activity changes allowed; the cancel dialog resets this flag and sets it
        // again depending on which button is pressed.
        mChangeActivity.set(true);
        mContent = (LinearLayout) LinearLayout.inflate(this, R.layout.order_activity_layout, null);
        setContentView(mContent);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getActionbarTitle());
        // The toolbar navigation icon behaves exactly like the back key: both open the cancel
        // confirmation instead of finishing directly.
        toolbar.setNavigationOnClickListener(v -> OrderBaseActivity.this.onCancelOrder());
        if (null != getSupportActionBar()) {
            getSupportActionBar().show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // then() only runs once init has set mIsInitiated. A pause before the queue exists
        // therefore never touches the null mFulfillmentEventQueue field. The queue is handed the
        // pair (this, null), the mirror of onResume's pair.
        mIsInitiated.then(aBoolean -> mFulfillmentEventQueue.setFrontend(this, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as onPause: the (null, this) pair reaches the queue only after init has
        // assigned it.
        mIsInitiated.then(aBoolean -> mFulfillmentEventQueue.setFrontend(null, this));
    }

    protected void setActivePurchaseId(String id) {
        // Stores the purchase the screen works on; onCancelOrderWithoutDialog later cancels
        // exactly this id.
        mActivePurchaseId.set(id);
    }

    protected String getActivePurchaseId() {
        // Uses getUninterruptibly, so the caller does not get an InterruptedException while
        // waiting for the id.
        return mActivePurchaseId.getUninterruptibly();
    }

    protected String peekAndGetActivePurchaseId() {
        // Returns null when no purchase id has been set yet, instead of calling getUninterruptibly
        // on an empty value.
        String r = null;
        if (mActivePurchaseId.peek() != null) {
            r = mActivePurchaseId.getUninterruptibly();
        }

        return r;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity here; it opens the cancel confirmation dialog, and
        // only that dialog's buttons decide what happens.
        onCancelOrder();

    }


    protected void addView(View view, LinearLayout.LayoutParams lp) {
        mContent.addView(view, lp);
    }

    protected void addView(View view) {
        mContent.addView(view);
    }

    protected void removeAllViews() {
        mContent.removeAllViews();
    }

    protected void post(Runnable r) {
        // Queues the runnable on the main thread for later. disableDuplicateCheck relies on this
        // so its dialog is built on the main thread while the calling thread waits on the future.
        main.runLater(r);
    }


    protected void init() {
        // Looks up the fulfillment module off the main thread, because the module manager lookup
        // and getEventQueue may block.
        Forked.forkRun(() -> {
            CWMFulfillment fulfillmentModule = AbsApplicationCewe.getInstance(this).getCEWEModuleManager().getModule(CWMFulfillment.class);
            mFulfillmentEventQueue = fulfillmentModule.getEventQueue();
            // mIsInitiated is set right after the field assignment and before setFrontend. Threads
            // waiting in getEventQueue and callbacks queued by onPause/onResume are released only
            // once mFulfillmentEventQueue is non-null.
            mIsInitiated.set(true);
            mFulfillmentEventQueue.setFrontend(this);
        });
    }

    protected void goBackToConfirmation() {
        try {
            // Clears the frontend registration before finishing, so the queue stops delivering
            // callbacks to this closing activity.
            getEventQueue().setFrontend(null);
        } catch (InterruptedException e) {
            // just ignore it
        } finally {
            // finish runs in finally, so the activity closes even when waiting for the event queue
            // was interrupted.
            finish();
        }
    }

    /**
     * successfully finished order
     */
    @Override
    public void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderIdMap, String purchaseCode) {
        // Closes the event queue before the cart is cleared and the success screen is launched. An
        // interruption here is rethrown as RuntimeException and the remaining steps are skipped.
        try {
            getEventQueue().close();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Empties the cart module only after a successful purchase; canceled orders never reach
        // this line.
        AbsApplicationCewe.getInstance(this).getCEWEModuleManager().getModule(CWMCart.class).clear();


        // post order analytics event orderSuccessful
        AbsApplicationCewe
                .getInstance(this)
                .getCEWEModuleManager()
                .getModule(CWMAnalytics.class)
                .getAnalytics()
                .eventOrder(OrderAction.SUCCESSFUL);

        // The map is cast to HashMap for the launch call, so a processor passing any other Map
        // implementation causes a ClassCastException here.
        OrderSuccessActivity.launch(this, result, (HashMap<DTOrderInformation.CWOrderInfomation, Set<String>>) orderIdMap, purchaseCode);
        finish();
    }

    protected FulfillmentEventQueue getEventQueue() throws InterruptedException {
        // Waits until init has obtained the queue; an interrupt while waiting surfaces as
        // InterruptedException to the caller.
        mIsInitiated.get();
        return mFulfillmentEventQueue;
    }

    protected XTCIFulfillmentProcessor getFulfillmentProcessor() throws InterruptedException {
        // Same wait as getEventQueue, then returns the processor owned by the queue.
        mIsInitiated.get();
        return mFulfillmentEventQueue.getXTCIFulfillmentProcessor();
    }

    private void cancelOrder(boolean withError) {
        // Cancels every purchase the processor currently lists as active, passing withError
        // through unchanged. It reads mFulfillmentEventQueue without waiting, so it assumes init
        // has completed.
        XTCIFulfillmentProcessor p = mFulfillmentEventQueue.getXTCIFulfillmentProcessor();
        for (String purchaseId : p.getActivePurchases()) {
            p.cancel(purchaseId, withError);
        }
    }

    /**
     * Called by the fulfillment processor after a retryable error. It shows a dialog chosen by the
     * error's cause on the main thread and blocks until a button, dismiss listener or onDestroy
     * resolves the future. It returns true to retry and false to stop. The if-else chain is
     * checked top to bottom, so when a trace matches several branches only the first one's dialog
     * appears.
     */
    @Override
    public boolean retryAgain(Throwable e) {

        Logger logger = LoggerFactory.getLogger(getClass());
        logger.error("got retryable error", e);
        // A fresh future per call. Keeping it in mDialogSyncLock lets onDestroy fail it if the
        // activity is destroyed while the dialog is open.
        SettableFuture<Boolean> syncLoc = SettableFuture.create();
        mDialogSyncLock = syncLoc;
        // runNow hands the dialog code to the main thread; the current thread continues to
        // syncLoc.get below and waits there.
        main.runNow(new Runnable() {
            @Override
            public void run() {

                // LatePaymentFailedException anywhere in the cause chain gets a non-cancelable
                // message. Its only button cancels all active purchases with error and answers
                // false, so the processor never retries.
                if (Objects.traceContains(e, XTCIFulfillmentProcessor.LatePaymentFailedException.class)) {
                    DialogBuilderMessage bUnfinished = DialogBuilderFactory.getInstance().newDialogBuilderMessage(OrderBaseActivity.this);
                    bUnfinished.setMessage(R.string.libcewe_ordermanager_orderfailed);
                    bUnfinished.freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER);
                    bUnfinished.setCancelable(false);
                    bUnfinished.addButton(R.string.button_okay, new OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {

                            OrderBaseActivity.this.cancelOrder(true);
                            syncLoc.set(false);

                            dialog.dismiss();
                        }
                    });
                    bUnfinished.create().show();

                } else if (XTCIException.isException(e, 2)) {
                    // XTCI error code 2 shows the session_expired message and ends like the
                    // late-payment branch: every active purchase is canceled and the processor
                    // gets false.
                    DialogBuilderMessage bUnfinished = DialogBuilderFactory.getInstance().newDialogBuilderMessage(OrderBaseActivity.this);
                    bUnfinished.setMessage(R.string.session_expired);
                    bUnfinished.freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER);
                    bUnfinished.setCancelable(false);
                    bUnfinished.addButton(R.string.button_okay, new OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {

                            OrderBaseActivity.this.cancelOrder(true);
                            syncLoc.set(false);

                            dialog.dismiss();
                        }
                    });
                    bUnfinished.create().show();

                } else if (Objects.traceContains(e, XTCIFulfillmentProcessor.PaymentFailedException.class)) {

                    // A failed payment is the one branch in this chain where the user can choose
                    // to retry. OK answers true; cancel cancels all purchases and answers false.
                    // setCancelable(false) leaves these two buttons as the only ways out.
                    DialogBuilderFactory.getInstance().newDialogBuilderMessage(OrderBaseActivity.this)
                            .setMessage(R.string.message_payment_failed_try_again)
                            .addButton(TextRes.from(android.R.string.ok), dialog -> {
                                syncLoc.set(true);
                                dialog.dismiss();
                            })
                            .addButton(TextRes.from(android.R.string.cancel), dialog -> {
                                OrderBaseActivity.this.cancelOrder(true);
                                syncLoc.set(false);
                                dialog.dismiss();
                            })
                            .freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER)
                            .setCancelable(false)
                            .create().show();


                } else if (XTCIException.isNetworkException(e)) {
                    // Network errors use the shared exception dialog. Retry answers true. Cancel
                    // answers false and opens the cancel confirmation through onCancelOrder. A
                    // dismiss by back or outside touch goes through onDismiss, which answers false
                    // and cancels the active purchase without asking.
                    final RefBoolean gotCancelled = new RefBoolean(false);
                    final RefBoolean gotOkay = new RefBoolean(false);
                    DefaultFutureManager.showExceptionDialog(OrderBaseActivity.this, e, new Runnable() {
                        @Override
                        public void run() {
                            // Retry as user clicked okay
                            gotOkay.set(true);
                            syncLoc.set(true);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Stop as user clicked cancel
                            gotCancelled.set(true);
                            syncLoc.set(false);
                            OrderBaseActivity.this.onCancelOrder();
                        }
                    }, new Dialog.ListenerOnDismiss() {
                        @Override
                        public void onDismiss(Dialog dialog, boolean canceled) {
                            // Stop as user clicked the 'back' button or touched outside the dialog
                            OrderBaseActivity.this.onDismiss(syncLoc);
                        }
                    });

                } else if (XTCIException.isException(e, 10)) {
                    // XTCI error code 10 needs no dialog here: all active purchases are canceled
                    // at once and the processor is told not to retry.
                    OrderBaseActivity.this.cancelOrder(true);
                    syncLoc.set(false);
                } else if (Objects.traceContains(e, CertificateException.class)) {

                    // Certificate problems anywhere in the chain get the SSL failure dialog with
                    // the analytics instance. OK retries. The other button answers false and then
                    // cancels without a confirmation dialog. KEEP_LOCKED keeps the current
                    // orientation lock while it is shown.
                    DialogSSLFail.createSSLFailDialog(AbsApplicationCewe.getInstance(OrderBaseActivity.this).getCEWEModuleManager().getModule(CWMAnalytics.class).getAnalytics(),
                            OrderBaseActivity.this,
                            new OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    syncLoc.set(true);
                                    dialog.dismiss();
                                }
                            },
                            new OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    syncLoc.set(false);
                                    dialog.dismiss();
                                    OrderBaseActivity.this.onCancelOrderWithoutDialog();
                                }
                            })
                            .freezeOrientation(DialogBuilder.FreezeOrientationStrategy.KEEP_LOCKED)
                            .setCancelable(false)
                            .create().show();

                } else if (Objects.traceContainsMessage(e, "No space left on device")) {

                    // Matched by the message text in the trace, not by exception type. The single
                    // OK button answers false and cancels the active purchase without a
                    // confirmation.
                    Dlg.buildMessage(OrderBaseActivity.this)
                            .setMessage(R.string.not_enough_memory_general)
                            .addButtonOk(new OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    syncLoc.set(false);
                                    dialog.dismiss();
                                    OrderBaseActivity.this.onCancelOrderWithoutDialog();
                                }
                            })
                            .freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER)
                            .setCancelable(false)
                            .create().show();

                } else {
                    // The remaining cases start with a DecodingException found in the trace, which
                    // carries the name of the image that failed.
                    DecodingException cex = Lang.firstInTrace(e, DecodingException.class);

                    // A decoding failure that was itself caused by a data source error or an
                    // IOException is not reported as a broken image. It falls through to the later
                    // checks, so for example an IOException under the DecodingException reaches
                    // matchTrace's IOException case.
                    if (cex != null && !Lang.traceContains(cex, DSErr.class, IOException.class)) {
                        OrderBaseActivity.this.showDecodingError(cex.getImageName(), syncLoc);
                    } else if (XTCIException.isException(e, 98)) {
                        // XTCI error code 98 shows a cancelable message whose back-to-cart button
                        // only dismisses it.
                        DialogBuilderMessage bUnfinished = DialogBuilderFactory.getInstance().newDialogBuilderMessage(OrderBaseActivity.this);
                        bUnfinished.setMessage(OrderBaseActivity.this.getString(R.string.xtci_error_98_handle_message));
                        bUnfinished.setCancelable(true);
                        bUnfinished.addButton(R.string.backToCart, dialog -> dialog.dismiss());
                        // Resolution happens in the dismiss listener, so the button, the back key
                        // and an outside touch all lead to the same result: false, and every
                        // active purchase canceled.
                        bUnfinished.setOnDismissListener((dialog, cancelled)
                                -> {
                            syncLoc.set(false);
                            OrderBaseActivity.this.cancelOrder(true);
                        });
                        bUnfinished.create().show();


                    } else if (XTCIException.isException(e, 97)) {
                        // XTCI error code 97 is handled the same way as 98 and differs only in its
                        // message resource.
                        DialogBuilderMessage bUnfinished = DialogBuilderFactory.getInstance().newDialogBuilderMessage(OrderBaseActivity.this);
                        bUnfinished.setMessage(OrderBaseActivity.this.getString(R.string.xtci_97_handle_message));
                        bUnfinished.setCancelable(true);
                        bUnfinished.addButton(R.string.backToCart, dialog -> dialog.dismiss());
                        bUnfinished.setOnDismissListener((dialog, cancelled)
                                -> {
                            syncLoc.set(false);
                            OrderBaseActivity.this.cancelOrder(true);
                        });
                        bUnfinished.create().show();

                    } else {
                        // Lang.unmatched supplies the handler used when none of the Lang.is cases
                        // below matches the trace; that fallback shows the generic exception
                        // dialog via onOtherError.
                        Lang.matchTrace(e,
                                Lang.unmatched(other -> {
                                    return OrderBaseActivity.this.onOtherError(e, syncLoc);
                                }),
                                Lang.is(ProductionEmojiEmbeddingFailedException.class, it -> {
                                    // Broken emoji in production text get their own dialog, which
                                    // can lead back into the project; that handler resolves
                                    // syncLoc itself, so NIL is returned here.
                                    OrderBaseActivity.this.onProductionEmojiEmbeddingFailedException(it, syncLoc);
                                    return None.NIL;
                                }),
                                Lang.is(XTCIFulfillmentProcessor.FulfillmentException.class, it -> {
                                    // onFulfillmentException resolves syncLoc either at once (for
                                    // a cancellation) or from its dialog's buttons.
                                    return OrderBaseActivity.this.onFulfillmentException(it, syncLoc);
                                }),
                                Lang.is(IOException.class, it -> {
                                    // An IOException is first tried as a data source problem by
                                    // its direct cause. Only when no cause exists, or
                                    // handleDataSourceError returns false, is it logged and
                                    // treated as a dismiss: false plus a silent cancel.
                                    if (e.getCause() != null) {
                                        if (OrderBaseActivity.this.handleDataSourceError(e.getCause(), syncLoc, true)) {
                                            return None.NIL;
                                        }
                                    }

                                    Log.e(getClass(), e);
                                    return OrderBaseActivity.this.onDismiss(syncLoc);
                                }),
                                Lang.is(DSErr.class, it -> {
                                    // Unlike the IOException case, e.getCause() is passed even
                                    // when null. Any result other than true from
                                    // handleDataSourceError ends in the log plus onDismiss path.
                                    if (OrderBaseActivity.this.handleDataSourceError(e.getCause(), syncLoc, true)) {
                                        return None.NIL;
                                    }
                                    Log.e(getClass(), e);
                                    return OrderBaseActivity.this.onDismiss(syncLoc);
                                }),
                                Lang.is(DecErr.class, DecErrType.DataSource, it -> {
                                    // DecErr of type DataSource passes the whole throwable e, not
                                    // its cause, to handleDataSourceError. When that returns false
                                    // the error prints itself and the order is canceled.
                                    if (OrderBaseActivity.this.handleDataSourceError(e, syncLoc, true)) {
                                        return None.NIL;
                                    }

                                    it.print();

                                    return OrderBaseActivity.this.onDismiss(syncLoc);

                                }),
                                Lang.is(DecErr.class, DecErrType.Io, it -> {
                                    // A DecErr of type Io is shown as an internet problem with
                                    // isCwmRelatedIO true, so cancel or dismiss in that dialog
                                    // also cancels the order.
                                    OrderBaseActivity.this.showInternetDialog(e, syncLoc, true);
                                    return None.NIL;
                                }),
                                Lang.is(DecErr.class, it -> {
                                    // The data source pool is fetched on a background thread. The
                                    // name lookup and the decoding dialog then run back on the
                                    // main thread through runLater.
                                    Forked.forkRunIgnoreInterrupt(() -> {
                                        DataSourcePool pool = AbsApplicationCewe.getDatasourcePool(OrderBaseActivity.this);
                                        main.runLater(() -> {
                                            String name = null;
                                            // name stays null when the error has no id or loading
                                            // the DTO fails; showDecodingError then shows the
                                            // plain message without a prefix.
                                            if (it.getId().asNullable() != null) {
                                                Result<DTO, DSErr> loadResult = DS.get(pool, it.getId().get());
                                                if (loadResult.isOk()) {
                                                    name = DS.getReadableName(loadResult.get());

                                                }

                                            }
                                            OrderBaseActivity.this.showDecodingError(name, syncLoc);
                                        });
                                    });

                                    return None.NIL;
                                })
                        );


                    }
                }
            }
        });
        try {
            // Blocks this callback thread until some path sets the future. mDialogSyncLock is
            // cleared only after a normal value, so onDestroy still sees it while waiting.
            boolean r = syncLoc.get();
            mDialogSyncLock = null;
            return r;
        } catch (Exception ex) {

            // onDestroy fails the future with EvaluationException, which arrives here wrapped in
            // ExecutionException. Instead of failing, the current event is requeued and true is
            // returned so the processor can deliver it again, for example to a recreated activity.
            // Any other failure becomes a RuntimeException.
            if (ex instanceof ExecutionException && ex.getCause() instanceof EvaluationException) {
                try {
                    getEventQueue().repeatCurrentEvent();
                    return true;
                } catch (InterruptedException e1) {
                    // oh shit, we are interrupted already
                    return false;
                }
            } else {
                throw new RuntimeException(ex);
            }
        }
    }


    /**
     * Shows the shared internet error dialog. isCwmRelatedIO chooses what cancel and dismiss mean.
     * With true they cancel the order via onDismiss. With false they only answer false, which the
     * login retry loop uses to stop without canceling the order. syncLock may be null, and each
     * path checks it before setting.
     */
    private void showInternetDialog(Throwable e, SettableFuture<Boolean> syncLock, boolean isCwmRelatedIO){
        final RefBoolean gotCancelled = new RefBoolean(false);
        final RefBoolean gotOkay = new RefBoolean(false);

        DefaultFutureManager.getDialogErrorInternet(OrderBaseActivity.this,
                () -> {
                    // Retry as user clicked okay
                    if (syncLock != null) {
                        // Retry answers true. gotOkay records the click so the dismiss listener,
                        // which fires afterwards, does not answer a second time.
                        syncLock.set(true);
                    }

                    gotOkay.set(true);
                },
                () -> {
                    // Stop as user clicked cancel
                    gotCancelled.set(true);
                    // gotCancelled is set first for the same reason: the later dismiss must not
                    // repeat the cancel handling.
                    if (isCwmRelatedIO) {
                        OrderBaseActivity.this.onDismiss(syncLock);
                    } else {
                        if (syncLock != null) {
                            syncLock.set(false);
                        }
                    }
                },
                e,
                new Dialog.ListenerOnDismiss() {
                    @Override
                    public void onDismiss(Dialog dialog, boolean canceled) {
                        // Stop as user clicked the 'back' button or touched outside the dialog
                        if (!gotOkay.get() && !gotCancelled.get()) {
                            if (isCwmRelatedIO) {
                                OrderBaseActivity.this.onDismiss(syncLock);
                            } else {
                                if (syncLock != null) {
                                    syncLock.set(false);
                                }
                            }
                        }
                    }
                }, false).show();
    }



    /**
     * Maps a data source error in the trace to a dialog and reports whether the error counts as
     * handled. True means a dialog owns syncLoc and will resolve it later. False, returned for
     * ResourceNotFound and NoData, leaves syncLoc unset, so the caller falls back to its
     * log-and-dismiss path.
     */
    private boolean handleDataSourceError(Throwable cause, SettableFuture<Boolean> syncLoc, boolean isCwmRelatedIO) {

        Result<Boolean, None> r = Lang.matchTrace(cause,
                Lang.unmatched(unmatched -> {
                    // Causes with no matching DSErr still get the generic exception dialog and
                    // count as handled, so callers do not also dismiss.
                    OrderBaseActivity.this.onOtherError(cause, syncLoc);
                    return Result.ok(true);
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, dsErr -> {
                    Boolean bool = true;
                    String dsId = null;
                    // The data source id comes from the error's Id when present, otherwise from
                    // its own data source id field. For example, an AuthenticationDenied error
                    // with no Id but a data source id set goes to loginToDataSource with that id.
                    if (dsErr.getId().isPresent()) {
                        dsId = dsErr.getId().get().getDataSourceId();
                    } else if (dsErr.getDataSourceId().isPresent()) {
                        dsId = dsErr.getDataSourceId().get();
                    }
                    if (dsId == null) {
                        OrderBaseActivity.this.onOtherError(cause, syncLoc);
                    } else {
                        OrderBaseActivity.this.loginToDataSource(dsId, syncLoc, isCwmRelatedIO);
                    }
                    return Result.ok(bool);
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, dsErr -> {
                    // Channel errors and unavailable services both show the internet dialog,
                    // passing isCwmRelatedIO through, and count as handled.
                    OrderBaseActivity.this.showInternetDialog(cause, syncLoc, isCwmRelatedIO);

                    return Result.<Boolean, None>ok(true);
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, dsErr -> {
                    OrderBaseActivity.this.showInternetDialog(cause, syncLoc, isCwmRelatedIO);
                    return Result.<Boolean, None>ok(true);
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, dsErr -> {

                    // A missing resource shows the singular files-not-found text (quantity 1). Its
                    // OK button only dismisses and does not touch syncLoc; returning false leaves
                    // that to the caller.
                    DialogBuilderMessage bUnfinished = DialogBuilderFactory.getInstance().newDialogBuilderMessage(this);
                    bUnfinished.setMessage(getResources().getQuantityString(R.plurals.pb_check_files_not_found, 1));
                    bUnfinished.setCancelable(false);
                    bUnfinished.addButton(R.string.button_okay, new OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    bUnfinished.create().show();
                    // Returning false hands the outcome back to the caller, which logs the error
                    // and cancels through onDismiss.
                    return Result.<Boolean, None>ok(false);
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.NoData, dsErr -> {

                    DialogBuilderMessage bUnfinished = DialogBuilderFactory.getInstance().newDialogBuilderMessage(this);
                    bUnfinished.setMessage(getResources().getQuantityString(R.plurals.pb_check_files_not_found, 1));
                    bUnfinished.setCancelable(false);
                    bUnfinished.addButton(R.string.button_okay, new OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    bUnfinished.create().show();
                    return Result.<Boolean, None>ok(false);
                })
        );

        // An Err result from matchTrace is read as not handled.
        if (r.isOk()) {
            return r.get();
        }

        return false;
    }

    /**
     * Re-authenticates the data source behind the failed request, then answers through syncLoc.
     * True means login succeeded and the request can be retried. When no source matches the id, it
     * answers false at once and the order is not canceled here.
     */
    private void loginToDataSource(String dataSourceConfigurationId, SettableFuture<Boolean> syncLoc, boolean isCwmRelatedIO) {

        Optional<ISourceManager.ISource> s = SourceManager.get().guessSourceByDataSourceId(dataSourceConfigurationId);
        if (!s.isPresent()) {
            syncLoc.set(false);
            return;
        }

        // The login loop runs on a background executor, because await blocks until each login
        // attempt finishes.
        Task.create(Exec.inBackground(), () -> {

            RefBoolean loop = new RefBoolean(true);
            while (loop.get()) {
                // Each pass starts a new login with an AuthContextProvider tied to this activity;
                // success answers true and leaves the loop by returning from the task.
                Result<None, AsyncErr> loginResult = s.get().login(new AuthContextProvider(this)).await();
                if (loginResult.isOk()) {
                    syncLoc.set(true);
                    return Result.none();
                }

                // An interrupt ends the loop without another attempt; the code after the loop then
                // answers false or cancels.
                if (UtilDSError.isInterrupt(loginResult.getErr())) {
                    // interrupted, stop retrying the login
                    loop.set(false);
                } else {
                    Lang.matchTrace(loginResult.getErr(),
                            Lang.unmatched(unmatched -> {
                                // Errors other than channel errors keep the loop flag true, so
                                // login is attempted again right away with no dialog in between.
                                loop.set(true);
                                return Result.none();
                            }),
                            Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, cwmerr -> {
                                // A channel error during login shows the internet dialog through
                                // handleDataSourceError with a private future and isCwmRelatedIO
                                // false. Its cancel or dismiss therefore only answers false on
                                // that future and does not cancel the order.
                                SettableFuture<Boolean> logId = SettableFuture.create();
                                Throwable cause = cwmerr.asException();
                                main.run(() -> {

                                    handleDataSourceError(cause, logId, false);
                                });
                                try {
                                    boolean r = logId.get();
                                    // The user's choice decides the loop. Retry (true) tries login
                                    // again; cancel or dismiss (false) stops it. An interrupt
                                    // while waiting also stops it, while an ExecutionException
                                    // only prints and the loop goes on.
                                    if (!r) {
                                        loop.set(false);
                                    }
                                } catch (InterruptedException e1) {
                                    loop.set(false);
                                } catch (ExecutionException e1) {
                                    e1.printStackTrace();
                                }
                                return Result.none();
                            })
                    );
                }

            }

            // Reached only when the loop stopped without a successful login. For order-related I/O
            // the order is canceled; otherwise only false is answered.
            if (isCwmRelatedIO) {
                OrderBaseActivity.this.onDismiss(syncLoc);
            } else {
                if (syncLoc != null) {
                    syncLoc.set(false);
                }
            }
            return Result.none();
        });

    }

    /**
     * Generic exception dialog. OK answers true so the processor retries, and a dismiss cancels
     * silently through onDismiss. Always returns NIL so it can serve as a matchTrace handler.
     */
    private None onOtherError(Throwable e, SettableFuture<Boolean> syncLoc) {
        final RefBoolean gotCancelled = new RefBoolean(false);
        final RefBoolean gotOkay = new RefBoolean(false);
        DefaultFutureManager.showExceptionDialog(OrderBaseActivity.this, e, new Runnable() {
            @Override
            public void run() {
                // Retry as user clicked okay
                gotOkay.set(true);
                syncLoc.set(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Stop as user clicked cancel
                gotCancelled.set(true);
                syncLoc.set(false);
                // After answering false on cancel, the kind of error picks the follow-up. DecErr
                // and DSErr cancel without a second dialog. Out-of-memory errors do nothing more.
                // Everything else opens the cancel confirmation dialog.
                Lang.matchTrace(e,
                        Lang.unmatched(unmatched -> {
                            OrderBaseActivity.this.onCancelOrder();
                            return Result.none();
                        }),
                        Lang.is(DecErr.class, err -> {
                            OrderBaseActivity.this.onCancelOrderWithoutDialog();
                            return Result.none();
                        }),
                        Lang.is(DSErr.class, err -> {
                            OrderBaseActivity.this.onCancelOrderWithoutDialog();
                            return Result.none();
                        }),
                        Lang.is(OutOfMemoryRuntimeException.class, oom -> {
                            return Result.none();
                        }),
                        Lang.is(OutOfMemoryError.class, oom -> {
                            return Result.none();
                        })
                );
            }
        }, new Dialog.ListenerOnDismiss() {
            @Override
            public void onDismiss(Dialog dialog, boolean canceled) {
                // Stop as user clicked the 'back' button or touched outside the dialog
                OrderBaseActivity.this.onDismiss(syncLoc);
            }
        });
        return None.NIL;
    }

    /**
     * Shared stop path: answers false when a future is given and cancels the active purchase
     * without a confirmation. syncLoc may be null, as in callers from showInternetDialog.
     */
    private None onDismiss(SettableFuture<Boolean> syncLoc) {
        if (syncLoc != null) {
            syncLoc.set(false);
        }
        OrderBaseActivity.this.onCancelOrderWithoutDialog();
        return None.NIL;
    }

    /**
     * The caller matched FulfillmentException, so the cast holds for calls made from matchTrace.
     */
    private None onFulfillmentException(Throwable e, SettableFuture<Boolean> syncLoc) {

        XTCIFulfillmentProcessor.FulfillmentException fEx = (XTCIFulfillmentProcessor.FulfillmentException) e;
        // A cancellation inside the fulfillment error gets no dialog and only answers false to the
        // processor.
        if (fEx.isException(XTCIFulfillmentProcessor.FulfillmentCancellationException.class)) {
            // a cancellation is not shown in the error dialog
            syncLoc.set(false);
        } else {
            final RefBoolean gotCancelled = new RefBoolean(false);
            final RefBoolean gotOkay = new RefBoolean(false);
            DefaultFutureManager.showExceptionDialog(OrderBaseActivity.this, e, new Runnable() {
                @Override
                public void run() {
                    // Retry as user clicked okay
                    gotOkay.set(true);
                    syncLoc.set(true);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Stop as user clicked cancel
                    gotCancelled.set(true);

                    OrderBaseActivity.this.onCancelOrderWithoutDialog();
                }
            }, new Dialog.ListenerOnDismiss() {
                @Override
                public void onDismiss(Dialog dialog, boolean canceled) {
                    // Stop as user clicked the 'back' button or touched outside the dialog
                    OrderBaseActivity.this.onDismiss(syncLoc);
                }
            });
        }
        return None.NIL;
    }


    /**
     * Shows the broken-emoji message with one button. That button cancels all purchases, answers
     * false and stores a TextEmojiIssue for the failing area as pending project issues. It then
     * calls openWorkspaceProject with the workspace and the failing project id.
     */
    private void onProductionEmojiEmbeddingFailedException(ProductionEmojiEmbeddingFailedException it, SettableFuture<Boolean> syncLoc) {
        RefBoolean preventDismiss = new RefBoolean(false);


        ((DialogBuilderMessage) Dlg.buildMessage(OrderBaseActivity.this)
                .setCancelable(false))
                .setMessage(R.string.pb_text_broken_emoji)
                .addButton(R.string.check_goto_first_page, d -> {

                    d.dismiss();
                    cancelOrder(true);
                    // preventDismiss marks that the button already answered. The dismiss listener
                    // checks this flag before running its own cancel path.
                    preventDismiss.set(true);
                    syncLoc.set(false);

                    // The issue is built from the exception's area, the planes GroupCheck finds
                    // for that area, and the exception itself. The list holds exactly one issue.
                    UtilProject.setPendingProjectIssues(OrderBaseActivity.this, Collections.singletonList(
                            new TextEmojiIssue(it.getArea(), GroupCheck.getAreaPlanes(it.getArea()), it)));

                    openWorkspaceProject(AbsApplicationCewe.getInstance(this).getCEWEModuleManager().getModule(AbsCWMWorkspace.class).getWorkspace(), it.getProjectId());

                })
                .freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER)
                .setOnDismissListener((ld, canceled) -> {
                    // Without the button's flag, a dismiss answers false and cancels the active
                    // purchase through onDismiss.
                    if (!preventDismiss.get()) {
                        syncLoc.set(false);
                        onDismiss(syncLoc);
                    }
                })
                .create().show();

        // The analytics event is sent on a forked thread so it does not run on the main thread
        // that shows the dialog.
        Forked.forkRunIgnoreInterrupt(() -> AbsApplicationCewe.getAnalytics(this).eventIssue(IssueAction.EMOJI_ORDER));
    }


    private void showDecodingError(String name, SettableFuture<Boolean> doRetry) {

        // Prefixes the image name when known. For a name "cover.jpg" the text becomes "cover.jpg:
        // " followed by error_decoding_image; with null only the resource text is shown.
        String msg = (name != null ? name + ": " : "")
                + getResources().getString(R.string.error_decoding_image);
        Dlg.buildMessage(OrderBaseActivity.this).freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER).setMessage(msg)
                .addButtonOk(new OnClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        // OK is the only choice: it answers false, so no retry happens, and
                        // cancels the active purchase without confirmation.
                        doRetry.set(false);
                        OrderBaseActivity.this.onCancelOrderWithoutDialog();
                    }
                }).create().show();
    }

    public void openWorkspaceProject(CWWorkspace mainWorkspace, String s){
        throw new NotYetImplementedException();
    }


    /**********************************************************************************************************
     * ON CANCEL
     **********************************************************************************************************/
    public None onCancelOrder() {
        // Public cancel entry used by back, the toolbar and several error paths. If the user
        // confirms cancellation, the unconfirmed-orders token is removed and the cancelSyncLocks
        // hook runs. The other button has no extra action, because null is passed.
        onCancelOrder(() -> {
            UnconfirmedOrdersToken.removeUnconfirmed();
            cancelSyncLocks();
        }, null);

        return None.NIL;
    }

    /**
     * Empty in this class; subclasses can override it to release their own waiting locks when the
     * user confirms cancellation.
     */
    protected void cancelSyncLocks(){
    }

    /**
     * Cancels only the purchase id held in mActivePurchaseId, with error, and removes the
     * unconfirmed-orders token. Any exception, including a null queue field, is printed and
     * ignored, and NIL is returned either way.
     */
    public None onCancelOrderWithoutDialog() {
        try {
            mFulfillmentEventQueue.getXTCIFulfillmentProcessor().cancel(mActivePurchaseId.getUninterruptibly(), true);
            UnconfirmedOrdersToken.removeUnconfirmed();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return None.NIL;
    }


    /**
     * Applies the same delay flag to every purchase the processor currently lists as active;
     * purchases started later are not affected.
     */
    protected void delayOrderFinish(boolean delay) {
        Set<String> activePurchases = mFulfillmentEventQueue.getXTCIFulfillmentProcessor().getActivePurchases();
        for (String purchaseId : activePurchases) {
            mFulfillmentEventQueue.getXTCIFulfillmentProcessor().setDelayOrderFinishOf(purchaseId, delay);
        }
    }

    /**
     * Shared confirmation dialog. While it is open, order finishing is delayed, so a purchase
     * completes only after the user has decided. The dismiss listener lifts the delay again
     * whichever button closed it.
     */
    private void onCancelOrder(Runnable onCancel, Runnable onResult) {


        // Resets the change flag while the question is open. Cancel then sets it to false and the
        // result button sets it to true.
        mChangeActivity.reset();
        delayOrderFinish(true);
        mDialogCancel = Dlg.buildMessage(OrderBaseActivity.this).setMessage(R.string.fulfillment_msg_cancel).
                addButton(TextRes.from(R.string.cancel), dialog -> {
                    try {

                        // Cancels each active purchase with error. onCancel runs in finally, so
                        // the token removal and lock release happen even if a cancel call throws.
                        for (String purchaseId : mFulfillmentEventQueue.getXTCIFulfillmentProcessor().getActivePurchases()) {
                            mFulfillmentEventQueue.getXTCIFulfillmentProcessor().cancel(purchaseId, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }

                    dialog.dismiss();
                    mChangeActivity.set(false);
                }).addButton(TextRes.from(R.string.dialog_result_btn), dialog -> {
                    dialog.dismiss();
                    // onResult may be null, as in the public onCancelOrder; then this button only
                    // closes the dialog and lets the order continue.
                    if (onResult != null) {
                        onResult.run();
                    }
                    mChangeActivity.set(true);
                })
                .freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER)
                .setOnDismissListener((ld, canceled) -> delayOrderFinish(false))
                .setCancelable(false)
                .create();

        // The dialog is kept in mDialogCancel so disableDuplicateCheck can close it if a
        // duplicate-order question arrives meanwhile.
        mDialogCancel.show();

    }


    /**
     * Called by the processor when its duplicate-order check fails. Only for XTCI error code 10
     * does it ask the user whether to order again. True continues with the check disabled; false
     * does not. Like retryAgain it blocks the calling thread on a future that onDestroy can fail.
     */
    @Override
    public boolean disableDuplicateCheck(Throwable e) {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.error("got duplicate check error", e);
        SettableFuture<Boolean> syncLoc = SettableFuture.create();
        mDialogSyncLock = syncLoc;
        // A cancel confirmation still on screen is closed first, so the duplicate question does
        // not stack on top of it.
        if (mDialogCancel != null && mDialogCancel.isShowing()) {
            mDialogCancel.dismiss();
        }

        post(() -> {
            if (XTCIException.isException(e, 10)) {

                DialogBuilderContent dialogBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(this);
                dialogBuilder.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(600)));
                // The server response with the earlier order may be missing. The message then
                // holds only the cancel text, and the project search below skips every project.
                OrderDeclarationResponse resp = XTCIException.getResponseFromThrowable(e, 10);

                String msg = getString(R.string.fulfillment_msg_cancel);
                if (resp != null) {
                    // The extra text carries the earlier order's id and its timestamp reduced to
                    // HH:mm by getFormattedDate.
                    msg += "\n\n" + getString(R.string.fulfillment_msg_duplicate_order, getFormattedDate(resp.getContent().getPreviousOrderTimeStamp().getValue()), resp.getContent().getPreviousOrderId().getValue());
                }

                // Lists every project in the workspace index with no filter or sorting. assertOk
                // is called before the results are used.
                Result<List<DTO>, DSErr> searchProjects = DS.list(AbsApplicationCewe.getInstance(this).getCEWEModuleManager().getModule(AbsCWMWorkspace.class).getWorkspace().getIndex().get(),
                        DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
                searchProjects.assertOk();
                Id project = null;
                for (DTO searchProject : searchProjects.get()) {
                    DTOrderInformation.CWOrderInformations orderInformations = searchProject.get(DTOrderInformation.class, null);
                    // Projects without order information, or any project when there is no
                    // response, are skipped.
                    if (orderInformations == null || resp == null) continue;
                    for (DTOrderInformation.CWOrderInfomation orderInfomation : orderInformations.getOrderInformations()) {
                        // A project matches when one of its order entries has both the same
                        // timestamp and the same order id as the earlier order. If several match,
                        // the last one in the list is kept.
                        if (orderInfomation.getTimestamp().equals(resp.getContent().getPreviousOrderTimeStamp().getValue())
                                && orderInfomation.getOrderId().equals(resp.getContent().getPreviousOrderId().getValue())) {
                            project = searchProject.get(DTId.class, null);
                        }
                    }
                }

                LinearLayout ll = new LinearLayout(this);
                int pad = UIProperties.dipToPix(10);
                ll.setOrientation(LinearLayout.VERTICAL);
                TextView textView = new TextView(this);
                textView.setPadding(pad, pad, pad, pad);
                textView.setText(msg);
                textView.setTextSize(18);
                ll.addView(textView);
                // A teaser card for the earlier project is added only when a match was found;
                // otherwise the dialog shows just the text.
                if (project != null) {
                    ll.addView(getProjectLayout(project));
                }

                dialogBuilder.setContent(ll);
                dialogBuilder.setCancelable(false);
                dialogBuilder.addButton(TextRes.from(getString(R.string.cancel)), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // Cancel answers false; the processor receives that as the result of this
                        // call.
                        syncLoc.set(false);


                        dialog.dismiss();
                    }
                });
                dialogBuilder.addButton(TextRes.from(getString(R.string.dialog_result_btn)), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        // Ordering again answers true and records a REORDER project event in
                        // analytics.
                        syncLoc.set(true);


                        dialog.dismiss();

                        // post event eventProject(disabledDuplicateCheck)
                        AbsApplicationCewe.getInstance(OrderBaseActivity.this)
                                .getCEWEModuleManager()
                                .getModule(CWMAnalytics.class)
                                .getAnalytics()
                                .eventProject(ProjectAction.REORDER);
                    }
                });
                dialogBuilder.freezeOrientation(DialogBuilder.FreezeOrientationStrategy.RESET_TO_USER);
                dialogBuilder.create().show();
            } else {
                // Any error other than code 10 is answered with false at once, without a dialog.
                syncLoc.set(false);
            }
        });
        try {
            boolean r = syncLoc.get();
            mDialogSyncLock = null;
            return r;
        } catch (Exception ex) {

            // Same recovery as in retryAgain: after onDestroy failed the future, the current event
            // is requeued and true is returned.
            if (ex instanceof ExecutionException && ex.getCause() instanceof EvaluationException) {
                try {
                    getEventQueue().repeatCurrentEvent();
                    return true;
                } catch (InterruptedException e1) {
                    // oh shit, we are interrupted already
                    return false;
                }
            } else {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Builds the duplicate dialog's project card from the workspace project named by the id's last
     * segment. The card shows the teaser image loaded asynchronously, the display name and a
     * description.
     */
    private LinearLayout getProjectLayout(Id project) {
        int pad = UIProperties.dipToPix(10);

        CWProject cwProject = (CWProject) AbsApplicationCewe.getInstance(this).getCEWEModuleManager().getModule(AbsCWMWorkspace.class).getWorkspace().load(project.getLastSegment()).get();
        DataSourcePool pool = DataSourcePool.create(cwProject.getData());
        // The teaser is addressed inside the project's own data source by the fixed extra-image
        // folder and teaser ids.
        Id image = Id.create(cwProject.getData().getId(), Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID));
        String desc = "";
        // If the article lookup throws EntityNotFoundException, the description stays empty and
        // the card is still built.
        try {
            desc = createDescriptionOther(cwProject);
        } catch (EntityNotFoundException e1) {
        }

        ViewOrderProject view = new ViewOrderProject(this);
        view.setShowQuantity(false);


        ModelProject modelProject = new ModelProject();
        modelProject.setTitle(cwProject.getDisplayName());
        modelProject.setDescription(desc);

        view.setModel(modelProject);
        view.setPadding(pad, pad, pad, pad);

        ViewImage2 imgTeaser = new ViewImage2(this);
        imgTeaser.setImageAsync(pool, image);

        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(0, 0, 0, UIProperties.GetMarginMin());
        // In landscape the image sits left at a fixed 100dp height and the text takes the
        // remaining width (width 1, weight 1). In portrait both fill the width and stack
        // vertically.
        if (UtilOrientation.isDeviceInLandscapeMode(this)) {
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            ll.addView(imgTeaser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UIProperties.dipToPix(100)));
            ll.addView(view, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(imgTeaser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return ll;
    }

    /**
     * build description for the default layouts from the first article of the project
     */
    private String createDescriptionOther(CWProject<?> cwProject) throws EntityNotFoundException {

        // Because of the break at the end of the loop, at most the first article id is used. A
        // project with no article ids gives "", one whose first article is named "Photo Book"
        // gives "Photo Book\n".
        StringBuilder sb = new StringBuilder();
        CWResources dm = AbsApplicationCewe.getInstance(this).getCEWEModuleManager().getModule(CWMResources.class).getFactory();
        for (int ai : cwProject.getArticleIds()) {

            String name = dm.getArticleProvider().getName(ai);

            boolean isArticle = dm.getArticleProvider().hasArticle(ai);
            boolean isAddon = dm.getArticleProvider().hasAddon(ai);

            // An id that is neither an article nor an addon, or one that is both, throws
            // InternalError instead of producing a description.
            if (!isAddon && !isArticle) {
                throw new InternalError("you have to check and repair using cartmanager.scrubForCalculation");
            }
            if (isArticle && isAddon) {
                throw new InternalError(ai + " is article AND addon at the same time");
            }
            sb.append(name).append("\n");
            break;
        }

        return sb.toString();
    }


    /**
     * Reduces the server timestamp to hours and minutes. Input is read as CET, while output uses
     * the device's default time zone. A time part of 14:30:00 prints as 14:30 on a device in that
     * zone, and seconds and date are dropped. Unparseable input returns null.
     */
    private String getFormattedDate(String timestamp) {

        String DATE_FORMAT_I = "yyyy-MM-dd'T'HH:mm:ss";
        String TIME_FORMAT_OUT = "HH:mm";
        SimpleDateFormat sdfInput = new SimpleDateFormat(DATE_FORMAT_I);
        SimpleDateFormat sdfOutput = new SimpleDateFormat(TIME_FORMAT_OUT);
        // Only the input formatter gets a time zone; the output one keeps the JVM default.
        sdfInput.setTimeZone(TimeZone.getTimeZone("CET"));

        Date date = null;
        try {
            date = sdfInput.parse(timestamp);
        } catch (ParseException e) {
            return null;
        }

        String time = sdfOutput.format(new Date(date.getTime()));

        return time;
    }

    @Override
    public void onPurchaseCanceled(String purchaseId, boolean isConfirmed, Throwable error) {
        // Each canceled purchase id is recorded before checking what remains.
        mCanceledPurchases.add(purchaseId);
        try {
            // While other purchases are still active, the screen stays open; it goes back only
            // when the last one is canceled, or when waiting for the processor was interrupted.
            if (getFulfillmentProcessor().getActivePurchases().size() > 0) {
                return;
            }
        } catch (InterruptedException e) {
            // just continue since we go back to the former activity
        }
        LoggerFactory.getLogger(OrderBaseActivity.class).info("Received cancellation. Going back to former activity");
        goBackToConfirmation();
    }

    /**
     * Returns BLANK for every call and only logs the request.
     */
    @Override
    public SessionEndReason getSessionEndReason() {
        LoggerFactory.getLogger(OrderPreparationActivity.class).info("Trying to get SessionEndReason");
        // Always BLANK; the log line is the only side effect.
        return SessionEndReason.BLANK;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Passes this and null to setFrontend, the same pair as onPause, and then fails any
            // pending dialog future.
            getEventQueue().setFrontend(this, null);
            if (mDialogSyncLock != null) {
                // The EvaluationException wakes a thread blocked in retryAgain or
                // disableDuplicateCheck. Those methods treat this exception as a signal to repeat
                // the current event instead of failing.
                mDialogSyncLock.setException(new EvaluationException("Dialog was destroyed"));
            }
        } catch (InterruptedException e) {
            // just ignore it
        }

    }

    /**
     * Builds the success and failure return addresses for the payment provider. Both contain this
     * app's package name and differ only in the last path segment.
     */
    public static XTCIFulfillmentProcessor.PaymentUrlParameter getPaymentURLs(Context context) {
        String success = "https://app-links.example/" + context.getPackageName() + "/payment/success";
        String failure = "https://app-links.example/" + context.getPackageName() + "/payment/failure";
        return new XTCIFulfillmentProcessor.PaymentUrlParameter(success, failure);
    }
}
