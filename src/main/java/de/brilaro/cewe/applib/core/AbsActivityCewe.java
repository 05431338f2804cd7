/*
 * Provides an abstract base activity that, on creation, wires the app's service container and UI.
 * It installs dialog builders, flushes sessions on pause, declares the permissions,
 * intent-manager, source-manager and crash-UI services, and routes the start intent and deeplinks.
 * onCreate fixes the order: it stops the Activity service in the application container, installs
 * project specifics before super.onCreate, declares the modules through initModules, then handles
 * the start intent. Static fields count created and resumed instances across all subclasses. UI
 * controller state goes into the instance bundle under "uiController" and is consumed once by
 * restoreUIController; subclasses supply project specifics, the crash-report prefix and
 * event-handler setup.
 */
package de.brilaro.cewe.applib.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentTransaction;

import com.android.installreferrer.api.InstallReferrerClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignProvider;
import de.brilaro.cewe.applib.core.analytics.campaigns.ICampaignProvider;
import de.brilaro.cewe.applib.core.intents.IntentAction;
import de.brilaro.cewe.applib.core.intents.UtilIntent;
import de.brilaro.cewe.applib.core.maic.config.MaicOverrideConfig;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CEWEErrorDialogBuilder;
import de.brilaro.cewe.applib.core.ui.dialog.CEWEMessageDialogBuilder;
import de.brilaro.cewe.applib.core.ui.dialog.CEWEProgressDialogBuilder;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.developercfg.NativeCrashChecker;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ThreadObserver2;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderTransferForegroundService;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineUtils;
import de.brilaro.cewe.applib.core.ui.views.actionbar.IMenuProvider;
import de.brilaro.cewe.applib.core.ui.views.actionbar.MenuContainer;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.Supportiety;
import de.brilaro.cewe.applib.core.utils.UtilDeeplink;
import de.brilaro.cewe.applib.core.utils.UtilSourceManagerInit;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.http_utils.HttpCache;
import de.brilaro.jkvc.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Lang;
import std.RefObject;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.TaskWithProgress;
import std.datasource.DataSourcePool;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;
import std.services.services.ServiceCrashDataCollector;

/**
 * App is the concrete application type that getWDYApplication returns through an unchecked cast of
 * getApplication().
 */
public abstract class AbsActivityCewe<App extends AbsApplicationCewe> extends WDYActivity implements
		IMenuProvider {
    public static final String INTENT_CLEAR_TAB_STATE = "INTENT_CLEAR_TAB_STATE";
    /**
     * The string value under this extra is appended by handleIntent to the
     * IntentAction.INTENT_ACTION_KEYS array, so a single action can be passed as a plain extra.
     */
    public static final String INTENT_EXTRA_ACTION = "action";
    /**
     * Boolean extra read in restoreUIController; when it is true, any saved UI controller state is
     * thrown away instead of being restored.
     */
    public static final String INTENT_START_AFTER_CHECKOUT = "INTENT_START_AFTER_CHECKOUT";
    public static InstallReferrerClient referrerClient;
    /**
     * Constant switch checked by both onSaveInstanceState and onRestoreInstanceState; with false,
     * no UI controller state would survive activity recreation.
     */
    static final boolean SaveInstanceStates = true;
    /**
     * Set to true in onCreate and never reset in this class, so isCreated stays true for the rest
     * of the process once any subclass instance was created.
     */
    private static volatile boolean mCreated;
    /**
     * Incremented by onResume and registerOnResume, decremented by onPause and registerOnPause;
     * isVisible reports true while the sum is positive.
     */
    private static volatile int mVisible;
    /**
     * Holds the intent the activity was created with; it stays available after onPause sets the
     * current intent to null.
     */
    protected RefObject<Intent> mOriginalStartIntent;
    protected NativeCrashChecker mNativeCrashChecker;
    protected MenuContainer mMenuContainer;
    protected Intent mStartActivity;
    protected PendingIntent mPendingIntent;
    /**
     * Request code used together with FLAG_CANCEL_CURRENT, so each fresh onCreate replaces the
     * pending intent previously created under the same code.
     */
    protected int mPendingIntentId = 0xF51ED0; // just some weird id to make it unique
    /**
     * Filled by onRestoreInstanceState and consumed once by restoreUIController, which sets it
     * back to null.
     */
    Parcelable mUiControllerRestoreState = null;
    /**
     * Keeps the prototype widgets created in onCreate referenced for as long as this activity
     * lives.
     */
    ViewPrototypeKeeper mPrototypeKeeper;

    /**
     * Runs at construction, before onCreate, so the shared dialog factory hands out the app's
     * message, error and progress builders before any dialog is built; each new instance registers
     * the same classes again.
     */
    public AbsActivityCewe() {
        DialogBuilderFactory.getInstance().setDialogBuilderMessage(CEWEMessageDialogBuilder.class);
        DialogBuilderFactory.getInstance().setDialogBuilderError(CEWEErrorDialogBuilder.class);
        DialogBuilderFactory.getInstance().setDialogBuilderProgress(CEWEProgressDialogBuilder.class);
        Dlg.setDefaultSourceNameProvider(new DefaultSourceNameProvider());
    }

    /**
     * Uses the label resource when the manifest gives one (labelRes non-zero), otherwise the plain
     * label text.
     */
    protected String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("onCreate called " + new Date().toString());
        // Stops the Activity service in the application's container before this instance declares
        // its own services.
        AbsApplicationCewe.getInstance(this).getServiceContainer().stop(Activity.class);

        mCreated = true;
        mMenuContainer = new MenuContainer();

        // Installed before super.onCreate and before any module declaration below in this method.
        ProjectSpecifics.setInstance(getProjectSpecifics());
        super.onCreate(savedInstanceState);

        // getPreferences is scoped to this activity's class, so the first-run flag is kept
        // separately for each subclass.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        boolean isFirstRun = sharedPreferences.getBoolean("is_first_run", true);
        if (isFirstRun) {
            // commit writes the flag synchronously, so a ReferralReceiver is created only on the
            // first run of this activity class.
            getPreferences(MODE_PRIVATE).edit().putBoolean("is_first_run", false).commit();
            new ReferralReceiver(this);
        }

        mPrototypeKeeper = new ViewPrototypeKeeper(this);

        // Declares a module whose one-time block registers a pause callback; from then on every
        // pause of the activity flushes all pending sessions to disk.
        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> events;
            ServiceDSL.run once = () -> {
                events.require().register(new ServiceActivityEvents.AbsActivityEventCallback<AbsActivityCewe>() {
                    @Override
                    public void onActivityPause(AbsActivityCewe activity) {
                        // commit any pending sessions to the disk
                        SessionManager.flushAll();
                        LoggerFactory.getLogger(getClass()).info("flush");
                    }

                });
            };
        }).start();

        // Once the DataSourcePool export reaches Failed, shows a non-cancelable dialog that lets
        // the user open the permission settings or end the application.
        Services.runOnce(this, ServiceDSL.ifExport(DataSourcePool.class, ServiceContainer.ServiceStatus.Failed), ServiceActivityEvents.class, events -> {
            DialogBuilderFactory.getInstance().newDialogBuilderMessage(events.getActivity()).addButton(R.string.button_settings, dialog -> {
                DefaultFutureManager.showPermissions(events.getActivity());
            }).addButton(R.string.button_close, dialog -> {
                events.endApplication();
            }).setTitle(R.string.message_title_hint).setMessage(R.string.error_permissions_denied_localstorage).setCancelable(false).create().show_2();
        });

        // Headless fragment added under a random UUID tag, so each onCreate adds a distinct
        // instance; commitNow attaches it synchronously before the remaining setup.
        mNativeCrashChecker = new NativeCrashChecker();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(mNativeCrashChecker, UUID.randomUUID().toString());
        transaction.commitNow();

        // getCampaignProvider returns null here unless a subclass overrides it, so the value added
        // may be null.
        CampaignProvider.getInstance().addProvider(getCampaignProvider());
        UtilDeeplink.handleDeeplink(this, this.getIntent());
        // Captured after the deeplink handling above and before onPause can clear the activity's
        // intent.
        mOriginalStartIntent = new RefObject<Intent>(getIntent());
        // Only on a fresh start: after recreation from a saved state, mStartActivity and
        // mPendingIntent stay null.
        if (savedInstanceState == null) {
            mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // pending intent that relaunches the app's launch activity
            mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        // Set before initModules so the unconfirmed-orders token already has its directory when
        // the modules start.
        UnconfirmedOrdersToken.setDataDirectory(getFilesDir());

        initModules();

        // The recents-screen task description uses the app name, the launcher bitmap and the
        // theme's resolved colorPrimary; the call needs Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final TypedValue typedValue = new TypedValue();
            final Resources.Theme theme = this.getTheme();
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
            final int colorPrimary = typedValue.data;
            Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_fotowelt);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getApplicationName(this), bm, colorPrimary);
            setTaskDescription(taskDescription);
        }

        // Intents delivered later through the activity events go through handleIntent with
        // afterRestore false, while the start intent below passes true.
        getActivityEvents().register(new ServiceActivityEvents.AbsActivityEventCallback() {
            @Override
            public void onActivityNewIntent(Activity activity, Intent intent) {
                AbsActivityCewe.handleIntent(activity, intent, false);
            }
        });


        handleIntent(this, this.getIntent(), true);

        // The HTTP cache lives in the httpCache subfolder of the application's cache directory.
        HttpCache.init(new File(getApplication().getCacheDir(), "httpCache"));
    }

    public static boolean isVisible() {
        return mVisible > 0;
    }

    public static boolean isCreated() {
        return mCreated;
    }

    @Override
    protected void onResume() {
        // Counted before super.onResume; resuming also stops any running order-transfer foreground
        // service.
        mVisible++;
        super.onResume();
        OrderTransferForegroundService.stopForegroundService(this);
    }

    @Override
    protected void onPause() {
        mVisible--;
        super.onPause();
        // After a pause, getIntent returns null until onNewIntent sets a new intent;
        // mOriginalStartIntent still holds the start intent.
        this.setIntent(null);
    }

    /**
     * Lets code outside this activity count as visible; each call must be paired with
     * registerOnPause, or isVisible keeps returning true.
     */
    public static void registerOnResume() {
        mVisible++;
    }

    public static void registerOnPause() {
        mVisible--;
    }

    public App getWDYApplication() {
        return (App) getApplication();
    }

    /**
     * Clears the UI back stack, shows a plain background view, stops the UIController service,
     * then calls initEventHandler once the UIController export reports Stopped, so the UI is built
     * again.
     */
    public void reset() {
        UIController uic = UIController.getInstance(this);
        if (uic != null) {
            uic.getUIViewGroup().getBackStack().clear();
        }

        View newScreen = getWindow().getDecorView();
        Resources res = getResources();
        newScreen.setBackgroundDrawable(res.getDrawable(R.drawable.default_structured_background));
        View v = new View(this);
        v.setBackground(res.getDrawable(R.drawable.default_structured_background));
        setContentView(v);
        // TODO not yet implemented: modules manager
        getServiceContainer().stop(UIController.class);
        Services.runOnce(AbsApplicationCewe.getInstance(this), ServiceDSL.ifExport(UIController.class, ServiceContainer.ServiceStatus.Stopped), () -> {
            Lang.println("UI-controller has stopped, starting up...");
            initEventHandler();
        });
        Lang.printCallStack("MODULES MANAGER LIFECYCLE STUFF NOT IMPLEMENTED");

    }

    /**
     * synchronized on the activity, so concurrent calls only declare their one-time hooks one
     * after another; the enable flag itself is set later on a forked thread.
     */
    public synchronized void setupMaic() {
        Logger logger = LoggerFactory.getLogger(getClass());

        // the scan waits for the source manager too: a source not yet added is scanned as empty
        Services.runOnce(this, ServiceDSL.ifExport(CWMConfiguration.class, ServiceContainer.ServiceStatus.Running), ISourceManager.class, sources -> {
            // Reached only once CWMConfiguration is Running and an ISourceManager is available;
            // the override and config flags are then read off the calling thread.
            CWMConfiguration configCewe = AbsApplicationCewe.getInstance(this).getCEWEModuleManager().getModule(CWMConfiguration.class);
            Forked.forkRun(() -> {
                boolean disabledOverride = MaicOverrideConfig.getInstance(getApplicationContext()).getOverride();
                boolean configEnabled = configCewe.getPhotoworldConfiguration().isMAICEventsEnabled();
                boolean enabled = configEnabled;
                // The override only disables: config true with override true gives false, config
                // true with override false gives true, and config false always gives false.
                if (disabledOverride) {
                    enabled = false;
                }
                logger.info("setting maic to {}  -> config: {} override {}", enabled, configEnabled, disabledOverride);
                MaicService.setMaicEnabled(this, enabled);
            });
        });

        // The developer-console toggle flips the stored config flag and passes it straight to
        // MaicService without the override check; the toast shows the state MaicService reports
        // afterwards.
        ViewManagementConsole.sToggleMaicEvents = controller -> {
            CWMConfiguration conf = controller.getCEWE().getModule(CWMConfiguration.class);
            CWMConfiguration.CWCConfigPhotoworld p = conf.getPhotoworldConfiguration();
            p.setMAICEventsEnabled(!p.isMAICEventsEnabled());
            MaicService.setMaicEnabled(AbsActivityCewe.this, p.isMAICEventsEnabled());
            String s = "MAIC events " + (MaicService.isMaicEnabled(getApplicationContext()) ? "ON" : "OFF");
            Toast.makeText(UIController.getInstance(AbsActivityCewe.this).getActivity(), s, Toast.LENGTH_SHORT).show();

        };

    }

    /**
     * Calls setupMaic first, then declares three modules; only the last, the source-manager
     * module, gets start() called here.
     */
    protected void initModules() {
        setupMaic();
        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<Activity> activity;
            ServiceDSL.require<Executor> executor;
            ServiceDSL.require<ServiceCrashDataCollector> crashDataCollector;
            ServiceDSL.require<UIProperties> uiProperties;


            // Built lazily when the crash UI is requested, from the required activity, executor
            // and crash collector, with a legacy submission engine using the subclass's reporter
            // prefix.
            ServiceDSL.export<ServiceAndroidCrashUI> crashUI = () -> {
                LegacyCrashSubmissionEngine engine = new LegacyCrashSubmissionEngine(activity.require(), getPrefixForCrashReporter());
                return new ServiceAndroidCrashUI(activity.require(), executor.require(), engine, crashDataCollector.require());
            };
        });

        // Called after the crash-UI module is declared and before the permission and
        // source-manager modules.
        Services.crashWhenModuleFailing(this);

        // declare the services
        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> events;
            // Both exports are built from the same activity-events service required by this
            // module.
            ServiceDSL.export<ServiceIntentManager> intentManager = () -> new ServiceIntentManager(events.require());

            ServiceDSL.export<ServicePermissions> permissions = () -> {
                ServicePermissions servicePermissions = new ServicePermissions<>(events.require());
                servicePermissions.setShowDialogOnFails(true);
                ((AbsApplicationCewe) getApplication()).setServicePermissions(servicePermissions);
                return servicePermissions;
            };
        });

        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<ServicePermissions<AbsActivityCewe>> permissions;

            // Ordered after the crash UI export.
            @ServiceDSL.After(ServiceAndroidCrashUI.class)
            ServiceDSL.export<ISourceManager> srcManager = () -> {
                ISourceManager srcMgr = SourceManager.get();
                // Awaits the external-storage write request, blocking this export until the user
                // answers; on any error it finishes the activity and exits the process with status
                // 0.
                Result<ServicePermissions.FeatureWriteExternalStorage, AsyncErr> result = permissions.require().requestFeatureWriteExternal().await();
                if (result.hasErr()) {
                    finish();
                    System.exit(0);
                } else {
                    ServicePermissions.FeatureWriteExternalStorage fWr = result.get();
                }

                // The source manager is set up with the application context only after the
                // permission request has succeeded.
                UtilSourceManagerInit.initSourceManager(permissions.require().getActivity().getApplicationContext());

                // Returns the instance obtained before initialisation, so callers get the same
                // object that was set up.
                return srcMgr;
            };
        }).start();

    }

    @Override
    public void onTrimMemory(int level) {
        // Logs the trim level and the heap state before passing the call on to the platform.
        LoggerFactory.getLogger(this.getClass()).info("Got onTrimMemory (level = " + level + ")");
        ThreadObserver2.logHeap();
        super.onTrimMemory(level);
    }

    public abstract String getPrefixForCrashReporter();

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which also undoes the null set in
        // onPause.
        setIntent(intent);
        UtilDeeplink.handleDeeplink(this, intent);
    }

    /**
     * Returns the application's module manager, typed through the App parameter.
     */
    public CFWModuleManager getCEWE() {
        return getWDYApplication().getCEWEModuleManager();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skipped until the module manager exists and reports done, so early configuration changes
        // do not touch modules.
        if (getCEWE() == null || !getCEWE().isDone()) {
            return;
        }
        CWMSetup cwmSetup = getCEWE().getModule(CWMSetup.class);
        String language = cwmSetup.getConfiguration().getDeviceLanguage();
        // Compares the new locale with the device language stored in setup, not with the previous
        // configuration: stored "de" and new "en" resets the default locale and clears CWMCache,
        // while "en" to "en" does nothing.
        if (!newConfig.locale.getLanguage().equals(language)) {
            Locale.setDefault(newConfig.locale);
            CWMCache cwmCache = getCEWE().getModule(CWMCache.class);
            cwmCache.clearCache();
        }
    }

    /**
     * Changes the intent in place before delegating: action "open" with existing keys ["a","b"]
     * gives ["a","b","open"], and with no keys gives ["open"]; handling the same intent twice
     * appends the action a second time.
     */
    public static void handleIntent(Activity context, Intent intent, boolean afterRestore) {
        // transform the action extra into IntentActionKeys to handle it as an intent action
        if (intent.hasExtra(INTENT_EXTRA_ACTION)) {
            String action = intent.getStringExtra(INTENT_EXTRA_ACTION);
            if (intent.hasExtra(IntentAction.INTENT_ACTION_KEYS)) {
                List<Object> list = new ArrayList<>(Arrays.asList(intent.getStringArrayExtra(IntentAction.INTENT_ACTION_KEYS)));
                list.add(action);
                String[] array = new String[list.size()];
                for(int i = 0; i < list.size(); i++) {
                    array[i] = (String)list.get(i);
                }

                intent.putExtra(IntentAction.INTENT_ACTION_KEYS, array);
            } else {
                intent.putExtra(IntentAction.INTENT_ACTION_KEYS, new String[]{action});
            }
        }

        UtilIntent.handleIntent(context, intent, afterRestore);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (SaveInstanceStates) {
            // Leaves the field null when the bundle has no "uiController" entry, which happens
            // whenever the back stack was empty at save time.
            mUiControllerRestoreState = savedInstanceState.getParcelable("uiController");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (SaveInstanceStates) {
            UIController uiController = UIController.getInstance(this);
            // Saved only when a controller exists and its back stack is not empty; otherwise
            // nothing is written under "uiController".
            if (uiController != null && !uiController.getBackStack().empty()) {
                outState.putParcelable("uiController", uiController.saveInstanceState());
            }
        }
    }

    /**
     * Returns true only when saved state was applied; the finally block clears the state even if
     * restoring throws, so a failed restore is never tried again.
     */
    public boolean restoreUIController(UIController uiController) {
        Logger logger = LoggerFactory.getLogger(this.getClass());

        logger.debug("restoreUIController" +  new Date().toString());
        // Read as a Serializable Boolean, so a missing extra gives null and keeps the saved state.
        Boolean b = (Boolean) getIntent().getSerializableExtra(INTENT_START_AFTER_CHECKOUT);
        logger.debug("shouldGoToStart {}", b);
        if (b != null && b) {
            mUiControllerRestoreState = null;
            logger.debug("cleaned mUiControllerRestoreState");

        }

        if (mUiControllerRestoreState != null) {
            try {
                uiController.restoreInstanceState(mUiControllerRestoreState);
            } finally {
                mUiControllerRestoreState = null;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger logger = LoggerFactory.getLogger(this.getClass());
        logger.debug("onDestroy called");

    }

    @Override
    public MenuContainer getMenuContainer() {
        return mMenuContainer;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The platform result is returned unchanged; the menu is kept so IMenuProvider users can
        // reach it through getMenuContainer.
        boolean res = super.onCreateOptionsMenu(menu);
        mMenuContainer.setMenu(menu);
        return res;
    }

    protected abstract ProjectSpecifics.IProjectSpecifics getProjectSpecifics();

     protected abstract void initEventHandler();

    /**
     * Crash submission engine that creates a ticket, uploads every crash file to it, and also
     * records the crash with Firebase Crashlytics.
     */
    protected static class LegacyCrashSubmissionEngine implements ServiceAndroidCrashUI.CrashSubmissionEngine {
        private final Activity mContext;
        private final String mPrefix;

        public LegacyCrashSubmissionEngine(Activity context, String prefix) {
            mContext = context;
            mPrefix = prefix;
        }

        @Override
        public TaskWithProgress<List<ServiceAndroidCrashUI.Submission>, Float> submit(ServiceCrashDataCollector crashCollector, List<ServiceCrashDataCollector.CrashIncident> incidents) {
            // Runs on a background executor and publishes -1 as its only progress value.
            return TaskWithProgress.create(Exec.inBackground(), Float.class, c -> {
                c.publishProgress(-1f);

                try {
                    String packageId = mContext.getPackageName();
                    String version = AppLibSpecificsFactory.getAppSpecifics().getVersionName();
                    String apiKey = "YOUR_SUPPORTIETY_API_KEY";
                    Supportiety supporty = Supportiety.createDefault("YOUR_SUPPORTIETY_APP_ID", apiKey);
                    // Stays -1 when the package info lookup throws; the ticket is still created
                    // with that value.
                    int versionCode = -1;
                    try {
                        versionCode = mContext.getPackageManager().getPackageInfo(packageId, 0).versionCode;
                    } catch( Exception e) {
                        e.printStackTrace();
                    }
                    Supportiety.Ticket ticket = supporty.createTicket(new Supportiety.ApplicationDetails(packageId, version, versionCode));
                    // append the ticket code to the hotline log file
                    HotlineUtils.appendTicketCodeToLogFile(ticket, mContext);
                    // Any exception from ticket creation, logging or upload is turned into a
                    // Failed AsyncErr rather than thrown.
                    return Result.ok(uploadCrash(incidents, supporty, ticket));
                } catch (Exception e) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                }
            });
        }

        /**
         * Walks every file of every crash-data blob of every incident; a file named throwable.json
         * is also parsed for its message and kept as JSON, and when several exist the last one
         * read wins.
         */
        private List<ServiceAndroidCrashUI.Submission> uploadCrash(List<ServiceCrashDataCollector.CrashIncident> incidents, Supportiety supporty, Supportiety.Ticket ticket) throws IOException, InterruptedException {
            final AtomicReference<String> crashMsg = new AtomicReference<>();
            final AtomicReference<String> stackTraceJson = new AtomicReference<>();
            for (ServiceCrashDataCollector.CrashIncident data : incidents) {
                for (ServiceCrashDataCollector.CrashData blob : data.getCrashData()) {
                    for (File f : blob.getData()) {

                        // Runs each file through UtilDSError.handleErrors; protocol errors from
                        // the upload are rethrown as IOException.
                        UtilDSError.handleErrors(mContext, false, () -> {
                            try {
                                if (f.getName().equals("throwable.json")) {
                                    FileInputStream reader = new FileInputStream(f);

                                    try {
                                        InputStreamReader is = new InputStreamReader(reader);
                                        BufferedReader br = new BufferedReader(is);
                                        String s = "";
                                        String line;
                                        while ((line = br.readLine()) != null) {
                                            // Lines are joined without separators, so the JSON is
                                            // read as one single line.
                                            s = s + line;
                                        }
                                        String jsonContent = s;
                                        // Takes the text starting 7 characters after the start of
                                        // "msg": (the 6-character key plus the opening quote) up
                                        // to the next quote: {"msg":"Boom","trace":[]} gives Boom.
                                        // A parse error is logged and the file is still uploaded
                                        // below.
                                        int i = s.indexOf("\"msg\":");
                                        s = s.substring(i + 7);
                                        i = s.indexOf("\"");
                                        s = s.substring(0, i);
                                        crashMsg.set(s);
                                        stackTraceJson.set(jsonContent);
                                    } catch (Exception e) {
                                        org.slf4j.Logger LOGGER = LoggerFactory.getLogger(getClass().getSimpleName());
                                        LOGGER.info("Error parsing throwable", e);
                                    } finally {
                                        reader.close();
                                    }
                                }
                                // Every file, throwable.json included, is opened again for upload;
                                // without a ticket nothing is sent and the file is only opened and
                                // closed.
                                FileInputStream reader = new FileInputStream(f);
                                try {
                                    if (ticket != null) {
                                        String ticketId = supporty.appendBlob(ticket, f.getName(), reader);
                                        Lang.println("ticketId: {}", ticketId);
                                    }
                                } finally {
                                    reader.close();

                                }
                            } catch (Supportiety.ProtocolException e) {
                                throw new IOException(e);
                            }
                        });
                    }
                }
            }
            List<ServiceAndroidCrashUI.Submission> res = new ArrayList<>();

            // Tags the Crashlytics report with the ticket id, or with "No Ticket" when called
            // without one.
            FirebaseCrashlytics.getInstance().setCustomKey("Ticket:", ticket != null ? ticket.getId() : "No Ticket");
            // The message comes from the last parsed throwable.json, or is null if none was found.
            Throwable t = new Throwable(crashMsg.get());

            String stackTrace = stackTraceJson.get();
            if (stackTrace != null) {
                JSONObject json = new JSONObject(stackTrace);
                // Each trace entry maps c, m, f and l to class, method, file name and line:
                // {"c":"A","m":"run","f":"A.java","l":12} becomes A.run(A.java:12).
                JSONArray jsonArray = json.optJSONArray("trace");
                StackTraceElement[] stackTraceElements = new StackTraceElement[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    json = jsonArray.optJSONObject(i);
                    stackTraceElements[i] = new StackTraceElement(json.optString("c"), json.optString("m"), json.optString("f"), json.optInt("l"));
                }
                t.setStackTrace(stackTraceElements);
            }
            // Recorded whether or not a ticket exists.
            FirebaseCrashlytics.getInstance().recordException(t);


            String crashId = null;
                // Only a ticket yields a Submission, so without one the returned list is empty.
                if (ticket != null) {
                    crashId = ticket.getId();
                res.add(new ServiceAndroidCrashUI.Submission(crashId));
                Lang.println("ticketId: {}", ticket);
            }
            return res;
        }

        @Override
        public TaskWithProgress<String, Float> submitOnIgnored(ServiceCrashDataCollector crashCollector, List<ServiceCrashDataCollector.CrashIncident> incidents) {
            return TaskWithProgress.create(Exec.inBackground(), Float.class, c -> {
                c.publishProgress(-1f); // for now do not give any progress information on this

                try {
                    uploadCrash(incidents, null, null);
                    return Result.ok("ok");
                } catch (Exception e) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                }
            });
        }

    }

    /**
     * Default returns null; subclasses override this to supply the provider added in onCreate.
     */
    public ICampaignProvider getCampaignProvider() {
	    return null;
    }

    /**
     * Creates one instance of each listed widget type with the given context and holds them in a
     * list for as long as the keeper is referenced.
     */
    static class ViewPrototypeKeeper {
        ArrayList<View> mPrototypes = new ArrayList<View>();
        public ViewPrototypeKeeper(Context context) {
            add(new ProgressBar(context));
            add(new RadioButton(context));
            add(new RadioGroup(context));
            add(new EditText(context));
            add(new Button(context));
            add(new AppCompatCheckBox(context));
            AppCompatImageView iv = new AppCompatImageView(context);
            iv.setImageResource(R.drawable.ic_add);
            add(iv);
        }

        protected void add(View v) {
            mPrototypes.add(v);
        }
    }

    public void restartModules() {
	    // no-op by default, subclasses may override
    }

    public static enum LOCKED_ORIENTATION {
        NONE, LANDSCAPE, PORTRAIT
    }

    public static enum TabStrategy {
	    GO_TO_PROJECTS_TAB,
        CLEAR
    }
    
}
