/*
 * Base class for the app's user interface states, sitting between a UIController and its
 * WDYActivity. It exposes the controller, context, configuration modules and a shared transient
 * map to subclasses. Every navigation path is gated by a lock counter: state switches, side menu
 * actions, and opening a workspace project. Opening a project runs a load, migrate, download and
 * article-check flow through WaitingDialog.forRunnable, then hands any failure to type-specific
 * dialogs on the main thread. The class also builds the side menu item list, keeps its own list of
 * added views for measure and layout, and starts or stops ThreadObserver2 with the activity
 * lifecycle.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.appsettings.UIS_AppSettings;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ThreadObserver2;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.applib.core.ui.task.my_account.UtilMyAccount;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.ViewSideMenuModern;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.GooglePhotosMigrationUI;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTPicasaUrisMigrated;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CodeException;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.Objects;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Basis-Klasse für alle User Interface States (=UIS) in der Anwendung.
 */
public abstract class AbsUIS<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUserInterfaceState<UICtrl> {
    private final static boolean OPTION_PROJECTS_ALWAYS_ENABLED = true;
    /**
     * Built from getClass(), so every subclass logs under its own concrete class name rather than
     * AbsUIS.
     */
    private        Logger    mLogger = LoggerFactory.getLogger(getClass());
    // lock counter: state switches are allowed while the value is >= 0
    private final AtomicInteger mStateSwitchAllowed = new AtomicInteger();
    /**
     * Holds only the views whose addView/removeView overrides succeeded; onMeasure and onLayout
     * iterate this list, not the superclass's views.
     */
    private List<View> mViews = new ArrayList<>(1);

    /**
     * Observation started here is stopped in activityOnPause and restarted in activityOnResume, so
     * it follows the activity's visible lifetime.
     */
    public AbsUIS(UICtrl uiController, String name, View... views) throws SwitchingException {
        super(uiController, name, views);
        ThreadObserver2.getInstance().startObserving(uiController.getContext());
    }

    /**
     * Casts the controller's configurator; a controller that returns any other configurator type
     * fails here with a ClassCastException.
     */
    public UIController.CWActionbarConfigurator getActionbarConfigurator() {
        return (UIController.CWActionbarConfigurator) mController.getActionbarConfigurator();
    }

    @Override
    public int getScreenOrientation() {
        // Uses a raw cast to UIController to read the controller-wide default orientation, so
        // every state shares it unless a subclass overrides this method.
        return ((UIController) mController).getScreenOrientationDefault();
    }

    public Context getContext() {
        return mContext;
    }

    public UICtrl getController() {
        return mController;
    }

    /**
     * The map is looked up under the fixed key "transient", not a per-state key, so every state
     * calling this asks for the same entry.
     */
    public Map<String, Object> getTransientStorage() {
        return MemSessionProviderBuilder.getMap("transient");
    }

    protected int getAppNameResource() {
        return AbsApplicationCewe.getInstance(getContext()).getAppNameResource();
    }

    /**
     * Resolves the configuration module from the module manager on each call; nothing is cached in
     * this state.
     */
    public CWConfigAbstraction getCEWEConfiguration() {
        return getCEWE().getModule(CWMConfiguration.class).getConfigurationDelegate();
    }

    @Deprecated
    public CWModuleManager getCEWE() {
        return getController().getCEWE();
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Unchecked cast to the Activity type parameter; a mismatching activity only shows up as a
     * ClassCastException where the caller uses the result.
     */
    public Activity getActivity() {
        return (Activity) getController().getActivity();
    }

    /**
     * Oeffnet das uebergebene Projekt und setzt den UIController in den UISEditor Status.
     */
    public void openWorkspaceProject(final CWWorkspace workspace, final String projectRef) {
        openWorkspaceProject(workspace, projectRef, null);
    }

    /**
     * Returns false on every path, including success; the actual switch happens later inside the
     * waiting-dialog runnable. Editor states and a locked counter return at once without running
     * onFlowFinished, while the not-safe-to-modify case shows a message and runs onFlowFinished
     * before returning.
     */
    public boolean openWorkspaceProject(final CWWorkspace workspace, final String projectRef, Runnable onFlowFinished) {
        if (this instanceof AbsUIS_Editor) {
            return false;
        }

        if (!isStateSwitchAllowed()) {
            return false;
        }

        if (!getCEWE().getModule(AbsCWMWorkspace.class).getServiceWorkspace()
                .isSafeToModify(projectRef)) {
            // runNow puts the message dialog on the main thread, since this method may be called
            // from elsewhere.
            main.runNow(() -> Dlg.showMessage(getContext(),
                    "Die Online-Sicherung wird gerade bearbeitet. Das Projekt kann solange nicht bearbeitet werden."));
            if (onFlowFinished != null) {
                onFlowFinished.run();
            }
            return false;
        }

        // Everything from loading to switching happens inside this runnable; dialogs and
        // onFlowFinished are sent to the main thread with main.ran or main.run from within it.
        WaitingDialog.forRunnable(getContext(), true, null, () -> {
            // Keeps this state so the finally block can tell when the controller has moved on to
            // another state.
            final AbsUIS rthis = AbsUIS.this;
            // Set only if switchToUIState reports success; the finally block waits for the state
            // change only in that case.
            final AtomicBoolean switched = new AtomicBoolean();

            // The load result is consulted by each later step; any exception thrown from those
            // steps ends in the catch blocks below.
            final Result<? extends CWProject, ? extends Err> s = workspace.load(projectRef);

            try {

                // display dialog to migrate google photo uris
                DataSource currentWorkspaceDS = workspace.getIndex().get();
                // The project's index entry is fetched by an Id built from the index DataSource's
                // own id and projectRef.
                DTO wsProjectDTO = DS.get(currentWorkspaceDS, Id.create(currentWorkspaceDS.getId(), projectRef)).get();
                // Missing values default to 0, so a project with no recorded migration is treated
                // as not migrated and the migration UI is run for it.
                long alreadyMigrated = wsProjectDTO.get(DTPicasaUrisMigrated.class, 0L);
                if (alreadyMigrated == 0) {
                    GooglePhotosMigrationUI.migrate(getActivity(), s.get());
                }

                // enhanced download
                if (s.isOk() && s.get().getModel().isPresent() && s.get().getModel()
                        .get() instanceof ProjectDocument) {
                    // Requirements are downloaded only for a loaded model that is a
                    // ProjectDocument; other model types skip this step.
                    ProjectSpecifics.downloadRequirements((UIController) mController, s.get());
                }

                // Convert to supported articles if necessary
                migrateArticleIdIfNeeded(s);

                // Switch to the project only if all of its articles are available
                if (isArticleAvailable((UIController) mController, s.get())) {
                    // Switches forward with the loaded project as argument; the boolean result
                    // decides whether the finally block waits.
                    switched.set(((UIController) mController).switchToUIState(UIStates.UIDirection.Forward, s.get()));
                }
            } catch (InterruptedException ex) {
                // InterruptedException is already handled in try/finally-block, leave early!
                return;
            } catch (Throwable ex) {
                // An interrupt wrapped inside another exception is found by scanning the trace and
                // leads to the same early return as a direct InterruptedException.
                if (Interrupt.traceContainsInterrupt(ex)) {
                    // InterruptedException is already handled in try/finally-block, leave early!
                    return;
                }
                // handle other than InterruptedException
                try {
                    // matchTrace looks through the exception trace for the first matching handler;
                    // the unmatched handler shows the generic error dialog with an internet-error
                    // callback. Interrupted, ignored and cancellation errors map to Result.none()
                    // and show nothing.
                    main.ran(() -> {
                        Lang.matchTrace(ex,
                                Lang.unmatched(err -> {
                                    Dlg.fixShowError(getContext(), ex, Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback(mController)));
                                    return Result.none();
                                }),
                                Lang.is(DSErr.class, DSErr.DSErrType.UnsupportedProtocolVersion, err -> {
                                    final Logger logger = LoggerFactory.getLogger(getClass());
                                    logger.warn("failed to open ", err);
                                    // A trace mentioning "minimum version" means the project is
                                    // too old for this app; any other unsupported-protocol case
                                    // tells the user the app is too old and offers a button to the
                                    // app store.
                                    if (Objects.traceContainsMessage(err.asException(), "minimum version")) {
                                        Dlg.buildMessage(getContext())
                                                .setMessage(TextRes.from(R.string.project_too_old))
                                                .addButtonClose(Dialog::dismiss_2)
                                                .create().show_2();
                                    } else {
                                        Dlg.buildMessage(getContext())
                                                .setMessage(TextRes.from(R.string.online_projects_unsupported_version))
                                                .addButton(R.string.updater_btn_to_store, dialog -> {
                                                    Compat.openAppStore(getContext());
                                                }).addButtonClose(Dialog::dismiss_2)
                                                .create().show_2();
                                    }
                                    return Result.none();
                                }),
                                Lang.is(DSErr.class, DSErr.DSErrType.ResourceLocked, err -> {
                                    // A locked repository is logged under DefaultFutureManager's
                                    // logger and shown with that class's locked-repository dialog.
                                    LoggerFactory.getLogger(DefaultFutureManager.class).error("ResourceLocked!", ex);
                                    return DefaultFutureManager.getDialogForLockedRepository(mContext, ex, null, null, null).show_2();
                                }),
                                Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, err -> Result.none()),
                                Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, err -> Result.none()),
                                Lang.is(InterruptedException.class, err -> Result.none()),
                                Lang.is(CancellationException.class, err -> Result.none())

                        );
                    });
                } catch (InterruptedException e) {
                    // InterruptedException is already handled in try/finally-block, leave early!
                }
            } finally { // handling of InterruptedException
                // Runs after every path, including the early returns: onFlowFinished goes to the
                // main thread first; then, after a successful switch, the controller is polled
                // every 20 ms until its current state is no longer this one, so the runnable does
                // not return before the switch has taken effect.
                try {
                    if (onFlowFinished != null) {
                        main.ran(onFlowFinished);
                    }
                    if (switched.get()) {
                        // Compares with equals against the captured state; an interrupt while
                        // sleeping ends the wait quietly.
                        while (getController().getCurrentUIS().equals(rthis)) {
                            Thread.sleep(20);
                        }
                    }
                } catch (InterruptedException ex) {
                    // nothing to do here
                }
            }
        });
        // The caller gets false even when the switch will succeed; success is only visible through
        // the state change itself.
        return false;
    }

    /**
     * Converts only a successfully loaded project that has a model; failed or empty results are
     * passed over here.
     */
    private void migrateArticleIdIfNeeded(Result<? extends CWProject, ? extends Err> data) {
        if (data.isOk() && data.get().getModel().isPresent()) {
            ProjectSpecifics.convertToSupportedArticles(getContext(), data.get());
        }
    }

    /**
     * True only if the controller and project are non-null and every article id passes the
     * per-article check; a null id list counts as available. The loop stops at the first
     * unavailable id, so at most one dialog is shown per call. Null inputs are logged and give
     * false.
     */
    protected boolean isArticleAvailable(final UIController controller, final CWProject<?> project) {
        if (controller != null && project != null) {
            final ArticleProvider articleProvider = controller.getCEWE().getModule(CWMResources.class)
                    .getFactory().getArticleProvider();
            List<Integer> articleIds = project.getArticleIds();
            if (articleIds != null) {
                for (Integer id : articleIds) {
                    if (!isArticleAvailable(controller, articleProvider, id)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            Log.i(getClass().getSimpleName(), "Whaaat? Project or controller is null! How can this happen?");
        }
        return false;
    }

    /**
     * Support is decided by ProjectSpecifics.isArticleSupported with its last flag set to true.
     * For an unsupported id, the dialog is posted to the main thread and false is returned at once
     * without waiting for the user.
     */
    protected boolean isArticleAvailable(final UIController controller, final ArticleProvider articleProvider, final int articleId) {
        if (ProjectSpecifics.isArticleSupported(controller.getContext(), articleId, true)) {
            // Article is available
            // -> do nothing
            return true;
        } else {
            // Article is not available
            // -> Show dialog and leave early!
            main.run(() -> {
                        final DialogBuilderMessage dialogBuilderMessage = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
                        dialogBuilderMessage.setTitle(TextRes.from(R.string.message_title_hint));
                        // Subclasses can mark ids as only temporarily unavailable, which switches
                        // the message text; the default never does.
                        if (isArticleWhichCanBeCurrentlyNotAvailable(articleId)) {
                            dialogBuilderMessage.setMessage(TextRes.from(R.string.pl_currently_not_available_category));
                        } else {
                            dialogBuilderMessage.setMessage(TextRes.from(R.string.pl_unsupported_category));
                        }
                        // Not cancelable, so the user can close it only with the OK button.
                        dialogBuilderMessage.setCancelable(false);
                        dialogBuilderMessage.addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss_2();
                            }
                        });
                        dialogBuilderMessage.create().show_2();
                    }
            );
        }
        return false;
    }

    /**
     * Helper function to check for special articles which are temporally not available.
     *
     * @param articleId articleId which should be checked if its available
     * @return true if article is currently not available, false otherwise
     */
    protected boolean isArticleWhichCanBeCurrentlyNotAvailable(int articleId) {
        // By Default we just return false here
        // but this function can be overwritten in projects to check for some special
        // product (temporally) not available for some reason
        return false;
    }

    /**
     * Uses measured sizes, so before the first measure pass both are 0 and the result is false; at
     * 1920 by 1080 it is true, and a square view also gives false.
     */
    public boolean isLandscape() {
        return mController.getContentView().getMeasuredWidth() > getController().getContentView().getMeasuredHeight();
    }

    /**
     * Erlaubt oder sperrt Zustandswechsel über einen Sperrzähler.
     *
     * @param switchAllowed wenn Wert == true, dann erhöht sich der Wert, sonst verringert er ihn um 1.
     */
    public void setStateSwitchAllowed(boolean switchAllowed) {
        // In debug builds getAndIncrement returns the old value, so an allow while the counter is
        // already 0 or more raises it and then throws; e.g. 0 becomes 1 and the exception follows.
        // In release builds the same call just increments, so from 1 a single disallow only
        // reaches 0 and switching stays allowed.
        if (switchAllowed) {
            if (getController().isDebug()) {
                if (mStateSwitchAllowed.getAndIncrement() >= 0) {
                    throw new IllegalStateException(
                            "allowing state switch without having disallowed it before "
                                    + "likely is an error. How is the lock-count kept balanced?"
                    );
                }
            } else {
                mStateSwitchAllowed.getAndIncrement();
            }
        } else {
            mStateSwitchAllowed.getAndDecrement();
        }
    }

    /**
     * Zero counts as allowed; any negative value blocks all guarded navigation.
     */
    public boolean isStateSwitchAllowed() {
        return mStateSwitchAllowed.get() >= 0;
    }

    /**
     * Does nothing while switches are locked; otherwise the controller returns to its prior state
     * in the backward direction.
     */
    protected void goBackToPriorUIState() {
        if (!isStateSwitchAllowed()) {
            return;
        }
        String debugMarker =
                "user has pressed back on " + getName();

        ((UIController) mController).switchToPriorState(UIStates.UIDirection.Backward);
    }

    protected void goBackUpAction() {
        if (!isStateSwitchAllowed()) {
            return;
        }
        // The up target is resolved by the controller from the class of the state that is current
        // at the time of the call.
        final Class clazz = ((UIController) mController).getCurrentUIS().getClass();
        ((UIController) mController).switchToUpState(UIStates.UIDirection.Backward, clazz);
    }

    /**
     * forward == true passes UIDirection.Backward and false passes Forward to the controller;
     * gotoStartscreen uses the same mapping.
     */
    protected final void gotoShoppingcart(boolean forward) {
        if (!isStateSwitchAllowed()) {
            return;
        }
        if (forward) {
            ((UIController) mController).switchToUIStateShoppingCart(UIStates.UIDirection.Backward);
        } else {
            ((UIController) mController).switchToUIStateShoppingCart(UIStates.UIDirection.Forward);
        }
    }

    protected final void gotoStartscreen(boolean forward) {
        if (!isStateSwitchAllowed()) {
            return;
        }
        if (forward) {
            ((UIController) mController).switchToUIStateStart(UIStates.UIDirection.Backward);
        } else {
            ((UIController) mController).switchToUIStateStart(UIStates.UIDirection.Forward);
        }
    }

    /**
     * Method to informs the Screen about any actions that needs to be done when a side menu item is selected
     */
    protected void onSideMenuItemSelected() {
        // Informs the Screen about any actions that needs to be done when a side menu item is selected (like set a
        // custom tracking variable)
    }

    /**
     * Clears the saved active tab and saved selection state of the start screen before switching
     * back to it.
     */
    protected IOnClickRunnable getSideMenuItemHome() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_home, R.string.nav_home, () -> {
            if (!isStateSwitchAllowed()) {
                return;
            }
            UtilStartscreenNew.removeSavedActiveTab(getContext());
            UtilStartscreenNew.clearSavedStartScreenSelectionState(mContext);
            ((UIController) mController).switchToUIStateStart(UIStates.UIDirection.Backward);
        });
    }

    /**
     * Opens the workspace state through UIStates.setGoingForward, which is given the
     * ServiceProjects class and the UIS_Workspace constructor.
     */
    protected IOnClickRunnable getSideMenuItemProjects() {
        final ViewMenuItemIconText.MenuItemIconText menuItem = new ViewMenuItemIconText.MenuItemIconText(
                R.drawable.global_icon_menu_project, R.string.nav_open, () -> {
            if (!isStateSwitchAllowed()) {
                return;
            }
            onSideMenuItemSelected();
            UIStates.setGoingForward(getController(), UIController.class, ServiceProjects.class, UIS_Workspace::new);
        });

        return menuItem;
    }

    protected IOnClickRunnable getSideMenuItemShoppingCart() {
        final ViewMenuItemIconText.MenuItemIconText shopCart =
                new ViewMenuItemIconText.MenuItemIconText(R.drawable.ic_ico_menu_cart, R.string.cart, () -> {
                    if (!isStateSwitchAllowed()) {
                        return;
                    }
                    onSideMenuItemSelected();
                    ((UIController) mController).switchToUIStateShoppingCart(UIStates.UIDirection.Forward);
                });
        // Enabled state is read once when the item is built; later cart changes show only when the
        // side menu is built again.
        shopCart.enabled = !((UIController) mController).getCEWE().getModule(CWMCart.class).isCartEmpty();
        return shopCart;
    }

    protected IOnClickRunnable getSideMenuItemPricelist(CWProject project) {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_pricelist, R.string.nav_prices, () -> {
            if (!isStateSwitchAllowed()) {
                return;
            }
            onSideMenuItemSelected();
            // Launches the price list as a separate activity with the controller's side menu
            // categories; no state switch happens.
            PricelistActivity.launch(getContext(), ((UIController) mController).getPriceListCategoriesForStandardSideMenu(), null);
        });
    }

    protected IOnClickRunnable getSideMenuItemInfo() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_info, R.string.nav_info, () -> {
            if (!isStateSwitchAllowed()) {
                return;
            }
            // Informs the Screen about any actions that needs to be done when a side menu item is selected
            onSideMenuItemSelected();
            // Goes forward to UIS_Info with argument 1, while the customer service item uses 0.
            setGoingForward(new OnSwitchState() {
                @Override
                public AbsUserInterfaceState switchState() throws SwitchingException {
                    return new UIS_Info((UIController) mController, 1);
                }
            });
        });
    }

    /**
     * Creates the my account menu item, which opens the external my account link in the browser
     * or, if there is no link, switches to the my account ui state
     *
     * @return The menu item with the created my account side menu
     */
    protected IOnClickRunnable getSideMenuItemMyAccount() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_account, R.string.nav_account,
                () -> {
                    if (!isStateSwitchAllowed()) {
                        return;
                    }
                    // Informs the Screen about any actions that needs to be done when a side menu item is selected
                    onSideMenuItemSelected();
                    // The account link is fetched inside a waiting dialog with errors handled by
                    // UtilDSError; a null link opens the in-app account state, and any other link
                    // opens the browser. Interrupts and CodeException end the action with no
                    // message.
                    WaitingDialog.forRunnable(getContext(), true, null, () -> {
                        try {
                            String link = UtilDSError.handleErrors(getContext(), () -> UtilMyAccount.getMyAccountLink(getContext()));
                            if (link == null) {
                                ProjectSpecifics.switchToUISMyAccount(UIStates.UIDirection.Forward, mController);
                            } else {
                                // Open the link as it points to the external my account site
                                UIController.openBrowser(getContext(), link);
                            }
                        } catch (InterruptedException | CodeException e) {
                            // nothing to do
                        }

                    });
                });
    }

    /**
     * Creates the app settings menu item, which switches to the app settings ui state
     *
     * @return The menu item with the created app settings side menu
     */
    protected IOnClickRunnable getSideMenuItemAppSettings() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.ic_ico_menu_settings, R.string.app_settings_uis_title,
                () -> {
                    if (!isStateSwitchAllowed()) {
                        return;
                    }
                    // Informs the Screen about any actions that needs to be done when a side menu item is selected
                    onSideMenuItemSelected();
                    // Switches forward to the app settings state through the OnSwitchState lambda.
                    setGoingForward(() -> new UIS_AppSettings(mController));
                });
    }

    /**
     * Defines a side menu item which opens the order status query
     *
     * @return side menu item
     */
    protected IOnClickRunnable getSideMenuItemOrderStatus() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.ic_ico_track_order, R.string.nav_order_status, () -> {
            if (!isStateSwitchAllowed()) {
                return;
            }

            onSideMenuItemSelected();
            // Starts the order status activity and closes the side menu; the current state stays
            // unchanged.
            OrderInfoQueryActivity.start(mContext);
            ((UIController) mController).closeSidemenu();
        });
    }

    /**
     * Creates the customer service menu item, which switches to the info ui state showing the customer service
     *
     * @return The menu item with the created customer service side menu
     */
    protected IOnClickRunnable getSideMenuItemCustomerService() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_support, R.string.customer_service,
                () -> {
                    if (!isStateSwitchAllowed()) {
                        return;
                    }
                    // Informs the Screen about any actions that needs to be done when a side menu item is selected
                    onSideMenuItemSelected();
                    setGoingForward(new OnSwitchState() {
                        @Override
                        public AbsUserInterfaceState switchState() throws SwitchingException {
                            // open the info ui state with the customer service item
                            return new UIS_Info(mController, 0);
                        }
                    });
                });
    }

    /**
     * The order of the checks is the order of the menu. Each item is gated by a boolean resource;
     * home also needs showHome, and order status appears if either its resource or the
     * configuration enables it.
     */
    protected List<IOnClickRunnable> getStandardSideMenuItems(boolean showHome, CWProject project) {
        final Resources resources = mContext.getResources();
        List<IOnClickRunnable> listItems = new ArrayList<>();
        if (showHome && resources.getBoolean(R.bool.sidemenuitem_home_visible)) {
            listItems.add(getSideMenuItemHome());
        }
        if (resources.getBoolean(R.bool.sidemenuitem_projects_visible)) {
            listItems.add(getSideMenuItemProjects());
        }
        if (resources.getBoolean(R.bool.sidemenuitem_shopping_cart_visible)) {
            listItems.add(getSideMenuItemShoppingCart());
        }
        if (resources.getBoolean(R.bool.sidemenuitem_pricelist_visible)) {
            listItems.add(getSideMenuItemPricelist(project));
        }
        if (resources.getBoolean(R.bool.sidemenuitem_info_visible)) {
            listItems.add(getSideMenuItemInfo());
        }
        if (resources.getBoolean(R.bool.sidemenuitem_customer_service_visible)) {
            listItems.add(getSideMenuItemCustomerService());
        }
        if (resources.getBoolean(R.bool.sidemenuitem_my_account_visible)) {
            listItems.add(getSideMenuItemMyAccount());
        }
        if (resources.getBoolean(R.bool.sidemenuitem_appsettings_visible)) {
            listItems.add(getSideMenuItemAppSettings());
        }
        if (resources.getBoolean(R.bool.sidemenuitem_order_status_visible) ||
                getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isOrderStatusQueryEnabled()) {
            listItems.add(getSideMenuItemOrderStatus());
        }

        // Added whenever StandardSideMenu returns an item, independent of any visibility resource.
        final IOnClickRunnable sideMenuItemOrderInfo = StandardSideMenu.getSideMenuItemOrderInfo(getContext());
        if (sideMenuItemOrderInfo != null) {
            // Only if the order info is enabled
            listItems.add(sideMenuItemOrderInfo);
        }

        return listItems;
    }

    /**
     * Switches forward to the development state through ProjectSpecifics, subject to the lock
     * counter.
     */
    protected ViewMenuItemIconText.MenuItemIconText getSideMenuItemDeveloperView() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_info, "Developer View",
                () -> {
                    if (!isStateSwitchAllowed()) {
                        return;
                    }
                    // Informs the Screen about any actions that needs to be done when a side menu item is selected
                    onSideMenuItemSelected();
                    ProjectSpecifics.switchToUISDevelopment(UIStates.UIDirection.Forward, mController);
                });
    }

    protected ViewMenuItemIconText.MenuItemIconText getSideMenuItemDeveloperSettings() {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_info, "Developer Settings",
                () -> {
                    // Informs the Screen about any actions that needs to be done when a side menu item is selected
                    onSideMenuItemSelected();
                    // Shows the management console as a dialog over the current state without
                    // switching.
                    ViewManagementConsole.showAsDialog(mController);
                });
    }

    protected ViewMenuItemIconText.MenuItemIconText getSideMenuItemLeaveDeveloperMode(boolean showHome) {
        return new ViewMenuItemIconText.MenuItemIconText(R.drawable.global_icon_menu_info, "Leave Developer Mode",
                () -> {
                    // Informs the Screen about any actions that needs to be done when a side menu item is selected
                    onSideMenuItemSelected();
                    // Turns development mode off and commits the configuration; a failed commit is
                    // only printed. The side menu is then rebuilt, and since
                    // getDevelopmentModeSideMenuItems checks the flag, the three developer items
                    // drop out.
                    final CWMConfiguration module = getController().getCEWE().getModule(CWMConfiguration.class);
                    module.getPhotoworldConfiguration().setDevelopmentMode(false);
                    try {
                        module.commit();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    getActionbarConfigurator().enableSideMenu(getStandardSideMenu(showHome)).apply();
                });
    }

    /**
     * Gives either all three developer items or an empty list, depending on the configuration's
     * development mode flag.
     */
    protected List<IOnClickRunnable> getDevelopmentModeSideMenuItems(boolean showHome) {
        List<IOnClickRunnable> listItems = new ArrayList<>();
        if (getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration()
                .isDevelopmentMode()) {
            listItems.add(getSideMenuItemDeveloperView());
            listItems.add(getSideMenuItemDeveloperSettings());
            listItems.add(getSideMenuItemLeaveDeveloperMode(showHome));
        }
        return listItems;
    }

    /**
     * Creates the standard Side Menu for shared App in the actual WDYActivity's (Screen's) context.
     */
    public View getStandardSideMenu(boolean showHome) {
        return getStandardSideMenu(showHome, null);
    }

    /**
     * Standard items come first and developer items last; the list goes to ViewSideMenuModern with
     * the controller's header close button.
     */
    public View getStandardSideMenu(boolean showHome, CWProject project) {
        List<IOnClickRunnable> listItems = new ArrayList<>();
        listItems.addAll(getStandardSideMenuItems(showHome, project));
        listItems.addAll(getDevelopmentModeSideMenuItems(showHome));
        return new ViewSideMenuModern(getContext(), getController().getSideMenuHeaderCloseButton(), listItems);
    }

    public static int generateViewId() {
        return Compat.generateViewId();
    }

    /**
     * Removed all childs and their children recursively in a top down manner.
     * Calls only removeAllViews on the actual View, will not call <code>View.destroy()</code>.
     */

    public static void destroyRecursive(List<View> list) {
        // Walks the list from last to first; the list itself is not modified.
        for (int i = list.size() - 1; i >= 0; i--) {
            View view = list.get(i);
            destroyRecursive(view);
        }
    }

    /**
     * Depth first: each child group is emptied before its parent's removeAllViews call; views that
     * are not ViewGroups are left untouched.
     */
    public static void destroyRecursive(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = vg.getChildCount() - 1; i >= 0; --i) {
                View child = vg.getChildAt(i);
                destroyRecursive(child);
            }
            vg.removeAllViews();
        }

    }

    /**
     * Empty here; the tracked views are not cleared on release.
     */
    @Override
    protected void release() {

    }

    @Override
    public void activityOnResume() {
        super.activityOnResume();
        // Restarts observation paired with the stop in activityOnPause.
        ThreadObserver2.getInstance().startObserving(getContext());
    }

    @Override
    public void activityOnPause() {
        super.activityOnPause();
        ThreadObserver2.getInstance().stopObserving();
    }

    /**
     * Every tracked view gets the full bounds passed to this state, so they overlap rather than
     * being arranged side by side.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (View v : mViews) {
            v.layout(left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each tracked view is measured with the state's own measure specs unchanged.
        for (View v : mViews) {
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected boolean addView(View view, int index) {
        // The tracking list changes only when the superclass reports success, which keeps it in
        // step with the views the superclass holds; removeView follows the same rule.
        if (super.addView(view, index)) {
            mViews.add(view);
            return true;
        }
        return false;
    }

    @Override
    protected boolean removeView(View view, boolean destroyView) {
        if (super.removeView(view, destroyView)) {
            mViews.remove(view);
            return true;
        }
        return false;
    }

    /**
     * Checks only the local tracking list, so views attached by other means are not reported.
     */
    protected boolean hasView(View view) {
        return mViews.contains(view);
    }

    @Override
    protected boolean addView(View view) {
        if (super.addView(view)) {
            mViews.add(view);
            return true;
        }
        return false;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable nextStateRunnable) {
        // Always returns false here, whatever nextStateRunnable is passed.
        return false;
    }

}
