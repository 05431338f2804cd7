/*
 * Shows an advertisement screen for the orders passed in through the launch intent: a map from
 * order information to project ids, plus a fulfillment session string. The No button and the back
 * key both return to the start screen with the CLEAR tab strategy. The Yes button's listener and
 * caption are built in a background task and applied on the main thread. Clicking it shows a
 * waiting dialog, resolves an upload session in getUploadSession, pushes every project of every
 * order, and returns to the start screen once the push chosen as last reports back.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.ViewAdvertisementCMP;
import de.brilaro.cewe.applib.core.utils.AuthContextProvider;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.project.DTOrderInformation.CWOrderInfomation;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Shows an advertisement screen for uploads and allows for immediate upload and switching to photoworld if user clicks
 * button.
 */
public class AdvertisementCMPActivity extends AppCompatActivity {
    /**
     * Intent extra keys shared by getLaunchIntent and onCreate.
     */
    private static String EXTRA_ORDER_INFO_MAP = "extra_order_info_map";
    private static String EXTRA_SESSION = "extra_session";

    private Map<CWOrderInfomation, Set<String>> mOrderInformationToProjectIdsMap;
    private String mSession;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map arrives as a Serializable extra. launch and getLaunchIntent take a HashMap so
        // that it can be put into the intent.
        mOrderInformationToProjectIdsMap = (Map<CWOrderInfomation, Set<String>>) getIntent().getSerializableExtra(
                EXTRA_ORDER_INFO_MAP);
        mSession = (String) getIntent().getSerializableExtra(EXTRA_SESSION);

        init();
    }

    private void init() {
        View.OnClickListener onNobClick = view -> goToPhotoworldAgain(AbsActivityCewe.TabStrategy.CLEAR);
        LinearLayout horizontalLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.advertisement_cmp_layout,
                null);
        ViewAdvertisementCMP dialogLayout = new ViewAdvertisementCMP(this);
        dialogLayout.setTitleText(getString(R.string.cmp_advertisement_title));
        dialogLayout.setDescription(getString(R.string.cmp_advertisement_description));
        dialogLayout.setButtonNoListener(onNobClick);

        horizontalLayout.addView(dialogLayout);
        setContentView(horizontalLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        updateYesButton(mOrderInformationToProjectIdsMap, mSession, dialogLayout);
    }

    private void updateYesButton(Map<CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
                                 String session, ViewAdvertisementCMP dialogLayout) {
        // Only an ok result wires the Yes button. On failure the button gets no listener, and its
        // text stays as set through main.runNow below.
        createYesButtonData(orderInformationToProjectIdsMap, session)
                .whenDone(Exec.inMain(), resultButtonData -> {
                    if (resultButtonData.isOk()) {
                        dialogLayout.setButtonYesListener(resultButtonData.get().listener);
                        dialogLayout.setButtonYesText(resultButtonData.get().captionId);
                    }

                    return Result.none();
                });
        main.runNow(() -> dialogLayout.setButtonYesText("..."));
    }

    private Task<ButtonData> createYesButtonData(final Map<CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session) {
        // The background task only builds ButtonData. Session lookup and upload happen later, on
        // click, inside the waiting dialog's runnable.
        return Task.create(Exec.inBackground(), () -> {
            ButtonData buttonData = new ButtonData(R.string.cmp_advertisement_button_upload, view -> {
                try {
                    // Any exception from session lookup or upload is logged and the screen stays
                    // open; an IllegalArgumentException from WaitingDialog itself is logged by the
                    // outer catch. getClass() inside these lambdas is the activity's class.
                    WaitingDialog.forRunnable(this, true, null,
                            () -> {
                                try {
                                    startUploadAndSwitchToWorkspace(orderInformationToProjectIdsMap,
                                            getUploadSession(session),
                                            () -> goToPhotoworldAgain(AbsActivityCewe.TabStrategy.CLEAR));
                                } catch (Exception e) {
                                    Log.e(getClass(), e);
                                }
                            });
                } catch (IllegalArgumentException e) {
                    Log.e(getClass(), e);
                }
            });

            return Result.ok(buttonData);
        });
    }

    /**
     * Overridable step between obtaining a session and uploading; by default it only calls
     * startUpload.
     */
    protected void startUploadAndSwitchToWorkspace(final Map<CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
                                                   CMPSession session, Runnable continuation) {
        startUpload(orderInformationToProjectIdsMap, session, continuation);
    }

    /**
     * Tries three ways in order. First, the cwcloud source's own session if the source reports
     * itself online. Next, if the fulfillment session shows an XTCI connection, authentication
     * with the refresh token obtained from it. Last, an interactive login that accepts an
     * upload-only session. A failed refresh-token authentication falls through to the login.
     */
    protected CMPSession getUploadSession(String fulfillmentSession) throws Exception {
        try {
            BaseSource<?> source = (BaseSource<?>) SourceManager.get().guessSourceByDataSourceId("cwcloud").get();

            // The online check is awaited before a path is chosen.
            if (source.isOnline(new AuthContextProvider(this), true).await().get()) {
                return ((DataSourceCeweMyPhotos) source.getDataSource()).getApi().getSession();
            } else {
                if (SourceCWCloud.isUserConnectedViaXTCISession(this, fulfillmentSession)) {
                    JSONObject refreshToken = SourceCWCloud.getCMPRefreshTokenViaXTCISession(this, fulfillmentSession);
                    if (((SourceCWCloud) SM.get().getSourceBySourceId("SourceCWCloud").get()).authenticate(this, refreshToken).isOk()) {
                        return ((DataSourceCeweMyPhotos) source.getDataSource()).getApi().getSession();
                    }
                }

                SourceCWCloud.AuthOptions.Builder builder = new SourceCWCloud.AuthOptions.Builder().setAcceptUploadOnlySession(true);

                return SourceCWCloud.authenticate(this,
                        (DataSourceCeweMyPhotos) source.getDataSource(),
                        SourceCWCloud.DlgType.LOGIN,
                        null, null, null,
                        SourceCWCloud.getFullscreenViewCmpLoginCreator(this, builder),
                        builder
                ).get();
            }
        } catch (Throwable t) {
            // Exceptions are rethrown unchanged; any other Throwable, such as an Error, is wrapped
            // so the method keeps its throws Exception contract.
            if (Exception.class.isAssignableFrom(t.getClass())) {
                throw t;
            } else {
                throw new Exception(t);
            }
        }
    }

    protected void startUpload(final Map<CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, CMPSession session, Runnable continuation) {
        // Connects XTCI before any push is started.
        SourceCWCloud.connectToXTCI_ff(this);
        // For each project, i and j below capture how many orders and how many projects of the
        // current order remain, including the current one, counting down to 1. Example: orders
        // with 2 and 3 projects push with (i,j) = (2,2), (2,1), (1,3), (1,2), (1,1). Only the
        // callback of the (1,1) push runs the continuation, whenever it arrives. If the map is
        // empty, or the last key's set is null or empty, no push has both values at 1 and the
        // continuation never runs.
        int orderSize = orderInformationToProjectIdsMap.keySet().size();
        for (CWOrderInfomation orderInfomation : orderInformationToProjectIdsMap.keySet()) {
            Set<String> projectIds = orderInformationToProjectIdsMap.get(orderInfomation);
            if (projectIds != null) {
                int size = projectIds.size();
                for (String s : projectIds) {
                    int i = orderSize;
                    int j = size;
                    // Each project is pushed on its own, with the order data for that order and
                    // project id.
                    UtilServiceProjects.push(this, Collections.singletonList(s), UtilServiceProjects.getOpsOrderData(orderInfomation, s), session, pushResult -> {
                        //TODO handle error

                        // only the push of the last project of the last order continues
                        if (j == 1 && i == 1) {
                            continuation.run();
                        }
                    });

                    size--;
                }
            }

            orderSize--;
        }


    }

    private void goToPhotoworldAgain(AbsActivityCewe.TabStrategy tabStrategy) {
        ProjectSpecifics.backToStartAfterCheckout(this, tabStrategy);
    }

    /**
     * Back leaves the screen the same way as the No button.
     */
    @Override
    public void onBackPressed() {
        goToPhotoworldAgain(AbsActivityCewe.TabStrategy.CLEAR);
    }

    public static void launch(Context context, HashMap<CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
                              String session) {
        context.startActivity(getLaunchIntent(context, orderInformationToProjectIdsMap, session));
    }

    public static Intent getLaunchIntent(Context context, HashMap<CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap,
                                         String session) {
        Intent intent = new Intent(context, AdvertisementCMPActivity.class);
        intent.putExtra(EXTRA_ORDER_INFO_MAP, orderInformationToProjectIdsMap);
        intent.putExtra(EXTRA_SESSION, session);
        return intent;
    }

    @Override
    protected void onDestroy() {
        LoggerFactory.getLogger(getClass()).debug("onDestroy");

        super.onDestroy();
    }

    /**
     * Caption string resource and click listener for the Yes button, produced by
     * createYesButtonData.
     */
    private class ButtonData {
        int captionId;
        View.OnClickListener listener;

        ButtonData(@StringRes int captionId, View.OnClickListener listener) {
            this.captionId = captionId;
            this.listener = listener;
        }
    }
}
