/*
 * Shows the screen that follows a completed order and decides where the user goes next. onCreate
 * reads the purchase result, the order-to-project-ids map and the session from the extras that
 * getLaunchIntent writes. It tracks completion in the background when a purchase result is
 * present, then calls init. init builds either a DFM order code view or, when that returns null,
 * the standard success view via initXtciContent. Both views lead to nextView, which picks one of
 * three destinations. The isDFM and mShowMPSAdvertisement fields record which path was taken, and
 * they change how back navigation and nextView behave.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.ViewOrderSuccess;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cmp2.tradingPartners.CMPTradingPartner;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public class OrderSuccessActivity extends AppCompatActivity {

    /**
     * Global switch: while false, isAdvertisingCmp returns false, so nextView never opens the CMP
     * advertisement.
     */
    public static boolean ACTIVATE_CMP_ADVERTISEMENT = true;

    /**
     * Set only when the DFM order code view is shown; onBackPressed then ignores back presses.
     */
    private boolean isDFM = false;

    /**
     * These keys are shared by getLaunchIntent and onCreate, so a changed value must stay
     * identical in both places.
     */
    private static String EXTRA_PURCHASE_RESULT = "extra_purchase_result";
    private static String EXTRA_SESSION = "extra_session";
    private static String EXTRA_ORDER_INFO_MAP = "extra_order_info_map";

    private XTCIFulfillmentProcessor.PurchaseResult mPurchaseResult;
    private Map<DTOrderInformation.CWOrderInfomation, Set<String>> mOrderInformationToProjectIdsMap;
    /**
     * Assigned only in initXtciContent, so on the DFM path it stays false and nextView never picks
     * the CMP advertisement.
     */
    private boolean mShowMPSAdvertisement = false;
    private String mSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPurchaseResult = (XTCIFulfillmentProcessor.PurchaseResult) getIntent().getSerializableExtra(EXTRA_PURCHASE_RESULT);
        mOrderInformationToProjectIdsMap = (Map<DTOrderInformation.CWOrderInfomation, Set<String>>) getIntent().getSerializableExtra(EXTRA_ORDER_INFO_MAP);
        mSession = (String) getIntent().getSerializableExtra(EXTRA_SESSION);
        // The purchase result extra can be absent; tracking is then skipped, and getActionBarTitle
        // falls back to the confirmation title.
        if (mPurchaseResult != null) {
            // Forked so that campaign tracking does not hold up onCreate.
            Forked.forkRun(() -> CampaignManager.getInstance(OrderSuccessActivity.this).track().completed(mPurchaseResult));
        }
        init();
    }

    private String getActionBarTitle() {
        if (mPurchaseResult == null) {
            return getResources().getString(R.string.sc_completed_order_confirmation);
        }
        // A late payment gets the "order intake" title; every other result gets the confirmation
        // title.
        return (mPurchaseResult.isLatePayment()) ? getResources().getString(R.string.sc_completed_order_intake) : getResources().getString(R.string.sc_completed_order_confirmation);
    }

    private void init() {
        WaitingDialog.forRunnable(this, false, null, () -> {
            try {
                // A one-element array lets the callback lambda set the flag. It is read when the
                // posted block runs, so only a call made by then reaches the success view.
                boolean[] redeemCodesAreShown = new boolean[]{false};
                View view = ProjectSpecifics.createDfmOrderCodeView(this, mOrderInformationToProjectIdsMap, () -> nextView(), () -> redeemCodesAreShown[0] = true);

                // The key account id is fetched here, before the UI block is posted, and is later
                // matched against trading partner ids.
                int accountId = AbsApplicationCewe.getXtciService(this).getClientData().getKeyaccountId();

                // Content changes are posted through main.runLater instead of being made directly
                // in the WaitingDialog runnable.
                main.runLater(() -> {
                    // A non-null view means DFM order codes apply, so the standard success view is
                    // skipped.
                    if (view != null) {
                        isDFM = true;
                        setContentView(view);
                    } else {
                        initXtciContent(accountId, redeemCodesAreShown[0]);
                    }
                });

            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void initXtciContent(int accountId, boolean redeemCodesAreShown) {
        mShowMPSAdvertisement = isAdvertisingCmp(accountId);

        final String actionBarTitle = getActionBarTitle();

        final ViewOrderSuccess view = new ViewOrderSuccess(this);
        view.getRaisedButtonBar().setNextButtonEnabled(true);
        view.getRaisedButtonBar().setNextButtonClickListener(v -> nextView());
        // The model gets the order ids taken from the map's keys, plus whether redeem codes were
        // shown.
        view.setModel(CollectionsKt.map(mOrderInformationToProjectIdsMap.keySet(), it -> it.getOrderId()), redeemCodesAreShown);
        setContentView(view);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(actionBarTitle);
        toolbar.setNavigationIcon(null);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    /**
     * Order of precedence: the photoworld resource flag wins, then the CMP advertisement, and
     * otherwise the user goes back to start.
     */
    private void nextView() {
        // Clear orders from current session, they are confirmed now.
        UnconfirmedOrdersToken.removeUnconfirmed();

        boolean showPWAdvertisement = this.getResources().getBoolean(R.bool.uis_ordersuccess_show_photoworld_advertisement);
        if (showPWAdvertisement) {
            goToPhotoworldAdvertisement();
        } else if (mShowMPSAdvertisement) {
            goToCMPAdvertisement();
        } else {
            goToPhotoworldAgain();
        }
    }

    /**
     * After starting the activity, launch also stops the order-transfer foreground service.
     */
    public static void launch(Context context, XTCIFulfillmentProcessor.PurchaseResult purchaseResult, HashMap<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationSetHashMap, String session) {
        Intent intent = getLaunchIntent(context, purchaseResult, orderInformationSetHashMap, session);
        context.startActivity(intent);
        OrderTransferForegroundService.stopForegroundService(context);
    }

    public static Intent getLaunchIntent(Context context, XTCIFulfillmentProcessor.PurchaseResult purchaseResult, HashMap<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationSetHashMap, String session) {
        Intent intent = new Intent(context, OrderSuccessActivity.class);
        intent.putExtra(EXTRA_PURCHASE_RESULT, purchaseResult);
        intent.putExtra(EXTRA_ORDER_INFO_MAP, orderInformationSetHashMap);
        intent.putExtra(EXTRA_SESSION, session);
        return intent;
    }

    private void goToCMPAdvertisement() {
        // The cast holds for intents built by getLaunchIntent, which accepts only a HashMap.
        Intent intent = AdvertisementCMPActivity.getLaunchIntent(this, (HashMap<DTOrderInformation.CWOrderInfomation, Set<String>>) mOrderInformationToProjectIdsMap, mSession);
        startActivity(intent);
        this.finish();
    }

    private void goToPhotoworldAgain() {
        ProjectSpecifics.backToStartAfterCheckout(this, AbsActivityCewe.TabStrategy.CLEAR);
    }

    private void goToPhotoworldAdvertisement() {
        Intent i = new Intent(this, OtherAppsAdvertisementActivity.class);
        startActivity(i);
        this.finish();
    }

    /**
     * Checks run in this order: global switch, then DM, then trading-partner membership. For
     * example, accountId 42 qualifies only if the cloud list holds a partner with id 42, and a
     * null list gives false.
     */
    private boolean isAdvertisingCmp(int accountId) {
        boolean isDM = AbsApplicationCewe.getInstance(this).isDM();
        if (!ACTIVATE_CMP_ADVERTISEMENT) return false;

        // No CMP advertisement for DM
        if (isDM) return false;

        final List<CMPTradingPartner> tradingPartners = SourceCWCloud.getTradingPartnersList(this);
        return (tradingPartners != null) && Collections.any(tradingPartners, partner -> partner.getId() == accountId);
    }

    @Override
    public void onBackPressed() {
        if (isDFM) return; // no back navigation from the DFM order code view
        goToPhotoworldAgain();
    }
}
