/*
 * Runs the partner selection step of app setup: it loads key accounts for the current group entry
 * from the XTCI service and lets the user pick one from a list or enter a partner code. The
 * constructor prepares the service client and a two-thread pool for the list view, then initAsync
 * fetches partners. An empty result goes straight to UIS_CountryChooser; otherwise the list view
 * is built. A confirmed list choice and a valid code both end in onForward, which moves to
 * UIS_SetupComplete.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilJKVC;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.DummyConfig;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.views.LottieSplashKeepAliveManager;
import de.brilaro.cewe.applib.core.ui.views.future.ComponentFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

public class UIS_PartnerChoose extends AbsUISAppSetup {
    private final Set<Locale> mDeactivatedCountries;
    private final String mKeyaccountGroup;
    /**
     * Taken from the entry in the constructor and handed to UIS_SetupComplete by onForward.
     */
    private Locale mLocale;
    private ViewPartnerChooseByList mViewPartnerChooseByList;
    /**
     * Client built in the constructor; both requests read their server and client data from
     * mXTCIConfiguration.
     */
    private XTCI mXTCI;
    private CWCXTCIService mXTCIConfiguration;
    /**
     * Two-thread pool created in the constructor and handed to the list view.
     */
    private ListeningExecutorService mExec;
    private KeyaccountGroupProvider.Entry mKeyaccountGroupEntry;
    private OnPartnerSelectedListener mOnPartnerSelectedListener;
    /**
     * Confirmation dialog for the current list selection, or null when none is open; a selection
     * while it is set dismisses it instead of opening another.
     */
    private Dialog mDlgAcceptPartner;
    /**
     * Group number sent with both key-account requests.
     */
    private static final int MULTICUSTOMER_GENERIC_GROUP = 5;

    /**
     * Notified in onForward before the switch to UIS_SetupComplete; a null listener is skipped.
     */
    public static interface OnPartnerSelectedListener {
        void onPartnerSelected(UIController controller);
    }

    public UIS_PartnerChoose(final UIController controller, final KeyaccountGroupProvider.Entry keyaccountGroupEntry,
            String keyaccountGroup, Set<Locale> deactivatedCountries, OnPartnerSelectedListener listener)
            throws SwitchingException {
        super(controller);
        mOnPartnerSelectedListener = listener;
        // Paired with the detach in onForward.
        LottieSplashKeepAliveManager.INSTANCE.attach();

        // The title stays empty until partners are loaded; setupActionbar sets the real title only
        // when the list is shown.
        getActionbarConfigurator().setTitle("");
        getActionbarConfigurator().apply();

        mKeyaccountGroupEntry = keyaccountGroupEntry;
        mLocale = keyaccountGroupEntry.getLocale();
        mKeyaccountGroup = keyaccountGroup;
        mDeactivatedCountries = deactivatedCountries;

        mXTCI = new XTCIImpl();
        DummyConfig cfg = new DummyConfig(getCEWEConfiguration());

        // With CORE_DEBUG set, requests and responses pass through the debug logging callbacks;
        // the default is off.
        if (cfg.getEntry("CORE_DEBUG").getBoolean(false)) {
            mXTCI.setRequestCallback(new XTCIImpl.DEBUG_Log());
            mXTCI.setResponseCallback(new XTCIImpl.DEBUG_Log());
        }

        mXTCIConfiguration = new CWCXTCIService(cfg);
        // Requests are made on behalf of the group entry's key account.
        mXTCIConfiguration.setKeyaccount(mKeyaccountGroupEntry.getKeyaccountId());

        mExec = MoreExecutors
                .listeningDecorator(Executors.newFixedThreadPool(2, new NamedThreadFactory("partnerlogos", 1, true)));

        // Loading starts at once; content is set only from the completion callback.
        initAsync();

    }

    private void setupActionbar(final UIController controller) {
        getActionbarConfigurator().setActionbarMenu(R.menu.appsetup_partnerchoose_icon)
                .setListenerOnCreateOptionsMenu(menu -> {
                    // The code icon lives in the menu item's action view, so the click listener
                    // goes on its inner image view rather than on the menu item.
                    MenuItem item = menu.findItem(R.id.action_choose_code);
                    LinearLayout v = (LinearLayout) item.getActionView();
                    ImageView btnCode = (ImageView) v.findViewById(R.id.action_enter_code);

                    btnCode.setOnClickListener(view -> createPartnerCodeDialog(controller));
                });

        getActionbarConfigurator().setTitle(R.string.choose_partner_title);
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_PartnerChoose! (no title)");

        getActionbarConfigurator().apply();
    }

    private void createPartnerCodeDialog(UIController controller) {
        // A submitted code is passed to handleCode.
        RelativeLayout v = new ViewEnterPartnerCode(controller.getContext()).setListener(this::handleCode);
        v.setBackgroundColor(controller.getDefaultColorBackground());
        // Show dialog
        FullscreenDialogBuilder fd = UtilDialog.createFullscreen(controller.getContext(), v,
                getContext().getResources().getString(R.string.dialog_enter_code_hint));
        fd.setBackButtonListener(dialog -> {
        });
        fd.create().show_2();

    }

    private void initAsync() {

        FutureManager.FutureEnvironmentBuilder envBuilder = new ComponentFutureManager(getController())
                .prepare(getPartners());
        envBuilder.backtrace();
        // Network failures and error 1005 show a dialog whose retry calls initAsync again, and
        // return true to stop further handling; any other error returns false and is left to the
        // future manager.
        envBuilder.setThrowableInterceptor((future, e) -> {

            if (XTCIException.isNetworkException(e)) {
                showDialogInternetProblem(getController(), () -> initAsync());
                return true;
            }
            if (XTCIException.isException(e, 1005)) {
                DefaultFutureManager.showExceptionDialog(mContext, e, () -> initAsync(), null, null);
                return true;
            }
            return false;
        });
        envBuilder.attach().addCallback(new PostFutureCallback<GenericKeyaccountsResponse>() {
            @Override
            public void onCompleted(GenericKeyaccountsResponse genericKeyaccountsResponse) {
                // Null content, a null list or an empty list all mean there is nothing to choose,
                // so the user goes straight to country selection.
                if (genericKeyaccountsResponse.getContent() == null
                        || genericKeyaccountsResponse.getContent().getKeyaccounts() == null
                        || genericKeyaccountsResponse.getContent().getKeyaccounts().size() == 0) {
                    goToCountryChooser();
                } else {
                    setupActionbar(getController());
                    mViewPartnerChooseByList = new ViewPartnerChooseByList(
                            getController(),
                            getContext(),
                            genericKeyaccountsResponse.getContent().getKeyaccounts(),
                            mExec,
                            mKeyaccountGroupEntry,
                            isAccountLimitEnabled(),
                            view -> goToCountryChooser(),
                            view -> createPartnerCodeDialog(getController())
                    );

                    mViewPartnerChooseByList.setSelectedCallback(keyaccount -> {
                        // Taps toggle the dialog: the first tap opens the confirmation, and a tap
                        // while it is still referenced only dismisses it.
                        if (mDlgAcceptPartner == null) {
                            String fullName =
                                    keyaccount.getShortName() + ", " + mKeyaccountGroupEntry.getLocale()
                                            .getDisplayCountry();
                            String txt = mContext.getString(R.string.dialog_partner_message, fullName);
                            mDlgAcceptPartner = DialogBuilderFactory
                                    .showNoYesDialog(
                                            mContext,
                                            TextRes.from(R.string.dialog_partner_title),
                                            TextRes.from(txt),
                                            dialog -> {
                                                // Declining clears the list selection and the
                                                // reference, so the next tap opens a fresh dialog.
                                                mViewPartnerChooseByList.deselect();
                                                dialog.dismiss_2();
                                                mDlgAcceptPartner = null;
                                            },
                                            dialog -> {
                                                // Accepting forwards with the tapped account's id.
                                                onForward(keyaccount.getId());
                                                dialog.dismiss_2();
                                            });
                        } else {
                            mDlgAcceptPartner.dismiss_2();
                            mDlgAcceptPartner = null;
                        }

                        return null;
                    });
                    setContentView(mViewPartnerChooseByList);
                }
            }
        });
    }

    private boolean isAccountLimitEnabled() {
        // Defaults to true. A stored flag is used only when the stored entry equals the current
        // one. For example, leaving for country selection with the limit off and returning with an
        // equal entry yields false, while a different entry yields true. Interrupted or failed
        // loads also fall back to true.
        boolean showMore = true;
        try {
            if (Objects.equals(
                    UtilJKVC.getInstance().loadDataTransient("keyaccountGroupEntry",
                            UIS_PartnerChoose.class).get(), mKeyaccountGroupEntry)) {
                showMore = (Boolean) UtilJKVC.getInstance().loadDataTransient("keyaccountLimitEnabled",
                        UIS_PartnerChoose.class).get();
            }
        } catch (InterruptedException | ExecutionException ignore) {
        }

        return showMore;
    }

    /**
     * Same request as getPartners but filtered by the entered code; called only from
     * proceedWithCode.
     */
    private ListenableFuture<GenericKeyaccountsResponse> getPartnersForCode(final String code) {
        return GCD.submit("getMulticustomerPartners", () -> {
            return mXTCI
                    .getKeyaccounts(
                            mXTCIConfiguration.getXTCIServerData(),
                            mXTCIConfiguration.getXTCIClientData(),
                            mKeyaccountGroupEntry.getKeyaccountId(),
                            MULTICUSTOMER_GENERIC_GROUP,
                            code, null
                    );
        });
    }

    /**
     * Fetches partners for the group entry without any code filter.
     */
    private ListenableFuture<GenericKeyaccountsResponse> getPartners() {
        return GCD.submit("getMulticustomerPartners", () -> {
            return mXTCI
                    .getKeyaccounts(
                            mXTCIConfiguration.getXTCIServerData(),
                            mXTCIConfiguration.getXTCIClientData(),
                            mKeyaccountGroupEntry.getKeyaccountId(),
                            MULTICUSTOMER_GENERIC_GROUP,
                            null,
                            null
                    );
        });
    }

    private void showDialogInvalidCode() {
        DialogBuilderFactory.showMessageDialog(
                getContext(),
                TextRes.from(R.string.message_title_hint),
                TextRes.from(R.string.dialog_enter_code_invalid));
    }

    /**
     * Not cancelable. The settings button leaves the dialog open, while retry dismisses it before
     * running nextCall, so a repeated failure shows a new dialog.
     */
    static void showDialogInternetProblem(UIController controller, Runnable nextCall) {
        DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
        builder.setCancelable(false);
        builder.setTitle(TextRes.from(R.string.error_nointernet_title))
                .setMessage(TextRes.from(R.string.nointernet_partnerselection));
        builder.addButton(TextRes.from(R.string.button_opensettings), dialog -> controller.openNetworkSettings());
        builder.addButton(TextRes.from(R.string.retry_button), dialog -> {
            dialog.dismiss_2();
            nextCall.run();
        });
        Dialog dialog = builder.create();
        dialog.show_2();
    }

    private void handleCode(String code) {
        proceedWithCode(code);

        // The retailer event is sent right after the lookup starts, before its result is known, so
        // it records code entry whether or not the code proves valid.
        CWMAnalytics module = ((UIController)mController).getCEWE().getModule(CWMAnalytics.class);
        module.getAnalytics().eventRetailer(RetailerAction.CODE);

    }

    private void proceedWithCode(final String code) {


        // Blank codes are rejected locally without a request; for example a code of two spaces
        // trims to length 0.
        if (code.trim().length() == 0) {
            showDialogInvalidCode();
            return;
        }

        UIController c = getController();
        FutureManager.FutureEnvironmentBuilder envBuilder = new ComponentFutureManager(c, null)
                .prepare(getPartnersForCode(code))
                .setMessageObject(R.string.code_checkingcode);
        // Every error is consumed here: network errors offer a retry with the same code, and any
        // other error is shown as an invalid code.
        envBuilder.setThrowableInterceptor((future, e) -> {
            if (XTCIException.isNetworkException(e)) {
                showDialogInternetProblem(getController(), () -> proceedWithCode(code));
            } else {
                showDialogInvalidCode();
            }
            return true;
        });
        envBuilder.attach().addCallback(new PostFutureCallback<GenericKeyaccountsResponse>() {
            @Override
            public void onCompleted(GenericKeyaccountsResponse genericKeyaccountsResponse) {

                if (genericKeyaccountsResponse.getContent() == null
                        || genericKeyaccountsResponse.getContent().getKeyaccounts() == null
                        || genericKeyaccountsResponse.getContent().getKeyaccounts().size() == 0) {
                    showDialogInvalidCode();
                } else {
                    // When the code matches several accounts, only the first one returned is used.
                    Keyaccount acc = genericKeyaccountsResponse.getContent().getKeyaccounts().get(0);
                    LoggerFactory.getLogger(getClass())
                            .debug("you have to use the keyaccount: {}", acc.getId());
                    onForward(acc.getId());
                }
            }
        });

    }

    private void onForward(int keyaccountId) {
        // The listener runs before the switch is requested.
        if (mOnPartnerSelectedListener != null) {
            mOnPartnerSelectedListener.onPartnerSelected(getController());
        }
        setGoingForward(() -> new UIS_SetupComplete(getController(), mLocale, keyaccountId,
                AbsAnalyticsCewe.PartnerSelectionType.CODE));

        // Releases the keep-alive taken in the constructor.
        LottieSplashKeepAliveManager.INSTANCE.detach();
    }

    private void goToCountryChooser() {
        // State is saved only once the list view exists; when the first load came back empty
        // nothing new is stored.
        if (mViewPartnerChooseByList != null) {
            UtilJKVC.getInstance()
                    .saveDataTransient("keyaccountGroupEntry", UIS_PartnerChoose.class,
                            mKeyaccountGroupEntry);
            UtilJKVC.getInstance()
                    .saveDataTransient("keyaccountLimitEnabled", UIS_PartnerChoose.class,
                            mViewPartnerChooseByList
                                    .getAccoutLimitEnabled());
        }
        // Moves forward, not backward, to the country chooser and passes the same entry, so its
        // back navigation can rebuild this screen.
        setGoingForward(() -> new UIS_CountryChooser(getController(), mKeyaccountGroupEntry, mKeyaccountGroup,
                mDeactivatedCountries));
    }

    @Override
    public String getName() {
        return "PartnerChooseByCode";
    }
}
