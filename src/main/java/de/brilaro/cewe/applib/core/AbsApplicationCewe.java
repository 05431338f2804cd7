/*
 * Bootstraps the application process and serves as the shared access point for the app's modules,
 * data sources, analytics, server configuration and working project. onCreate runs in a fixed
 * order: synchronous setup, then native and graphics initialization on a forked thread that the
 * main thread waits for, then service-container modules and the module manager. Callers reach
 * modules through ModuleInitializer and CWModuleWaiter. These block until the module manager has
 * been built and the requested module has finished initializing, so most getters refuse to run on
 * the main thread. Several values (XTCI service, configuration, cart, data source pool, analytics)
 * are held in waitable holders, so readers block or queue callbacks until a setter or a service
 * export fills them.
 */
package de.brilaro.cewe.applib.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.libraries.places.api.Places;
import com.brilaro.wdg.FeaturesWDG;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.ds.DTFaces;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.internal.Native;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;
import com.brilaro.wiz.compression.Snappy;

import de.brilaro.android.core.app2.FeaturesWDYApp;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.collector.CollectorAndroid;
import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashHandler;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.core.utils.UtilJKVC;
import de.brilaro.android.emojicompat.EmojiCompatGlyphRenderer;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.dialogs.DefaultDialogBuilderArray;
import de.brilaro.bellerophonjni.android.ApplicationComponentCallback;
import de.brilaro.bellerophonjni.android.loader;
import de.brilaro.c.Tracer;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.firebaseremote.UtilFirebaseRemoteConfig;
import de.brilaro.cewe.applib.core.dlc.UtilDependencies;
import de.brilaro.cewe.applib.core.maic.service.MediaCollectorDTOUpdater;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.applib.core.project.previews.CWProjectPPMPreviewRenderer;
import de.brilaro.cewe.applib.core.receivers.AppUpdateReceiver;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCacheInMemory;
import de.brilaro.cewe.applib.core.ui.task.developercfg.NativeCrashChecker;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.utils.AndroidVideoRecoderFactory;
import de.brilaro.cewe.applib.core.utils.EmojiCompatHook;
import de.brilaro.cewe.applib.core.utils.LifecycleLogger;
import de.brilaro.cewe.applib.core.utils.MFont;
import de.brilaro.cewe.applib.core.utils.RestartActivity;
import de.brilaro.cewe.applib.core.utils.SupportietySilentLogger;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPMPreviews;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.collections.IEntry;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerValue;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.net.HTTPClient;
import de.brilaro.ds.mediastore.MediaStoreStaticInit;
import de.brilaro.ds.picasa.DataSourcePicasa;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.image_cache.ImageCache;
import de.brilaro.projectmanager.Workspaces;
import de.brilaro.slf4jandroidlogback.Logback;
import de.brilaro.sohandler.SoContext;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidImageDecoder;
import de.brilaro.wdg.android.AndroidRuntimeContext;
import de.brilaro.wdg.android.BitmapPoolFactory;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.Features;
import std.FeaturesLang;
import std.Procedure;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;
import std.services.collectors.CollectorSystem;
import std.services.services.ServiceCrashDataCollector;
import std.services.services.ServiceCrashHandler;

/**
 * Base class for all CEWE Applications, provides resource factory, workspace and working project
 */
public abstract class AbsApplicationCewe extends WDYApplication implements IApplicationCewe {

    public final static String VFS_UID_CIFS = "cifs";
    /**
     * Name of the native trace file inside getFilesDir(). Tracer.setup writes to it and
     * CollectorSignals copies it into crash reports.
     */
    public static final String nativeCrashLoggerFile = "signal.log";
    /**
     * Assigned in onCreate. getInstance returns it only when a context's application object cannot
     * be cast to this class, so it is null until onCreate has run.
     */
    private static AbsApplicationCewe instance;

    static {
        // The static block runs before onCreate. It sets the slf4j simple-logger default level and
        // the dialog builder implementation, then installs the executor factory before Exec.init
        // is called.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "TRACE");
        // inject dialog javaImpl
        DialogBuilderFactory.getInstance().setDialogBuilderArray(DefaultDialogBuilderArray.class);
        // The factory ignores the core size, keep-alive, queue and thread factory it is given.
        // Every executor it creates is a ForkedExecutorService limited to maxPoolSize threads, in
        // a group named after Exec under the uppermost thread group.
        Exec.setExecutorServiceFactory(new Exec.ExecutorServiceFactory() {
            @Override
            public ExecutorService create(int corePoolSize, int maxPoolSize, int keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
                return new ForkedExecutorService(maxPoolSize, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), Exec.class.getName()));
            }
        });
        Exec.init();

    }

    /**
     * Thread group for the forked startup initialization in onCreate; the group is named after the
     * analytics class.
     */
    protected ThreadGroup mThreads = new ThreadGroup(AbsAnalyticsCewe.class.getName());
    /**
     * Outcome of the forked native and graphics initialization: true on success, false if any step
     * threw. onCreate and initOkay block on it until it is set.
     */
    private ConditionalBoolean mInitOkay = new ConditionalBoolean();

    // analytics
    ConditionalValue<AbsAnalyticsCewe> mAnalytics = new ConditionalValue<>();
    /**
     * Signaled as soon as analytics setup has been started or delivered, so getAnalytics declares
     * MAnalyticsInit at most once. setAnalytics(null) resets it.
     */
    SimpleCondition mAnalyticsSetup = new SimpleCondition();
    /**
     * Filled by the runOnce hook in initModules once the XTCI module service is running, or by
     * setXtciService. reset clears it.
     */
    protected TriggerValue<XTCIService> mXtciService = new TriggerValue<>();
    /**
     * Built by the module-manager export in initModules; it stays null until that export has run,
     * and the in-main getters depend on it.
     */
    private CFWModuleManager mCeweModuleManager;
    /**
     * Pool from SourceManager, set inside the DataSourcePool export. getVFSPool returns null until
     * that export has run.
     */
    private DataSourcePool mVFSPool;
    ConditionalValue<ServicePermissions> mServicePermissions = new ConditionalValue<>();
    /**
     * Reference point for getElapsedTime, set near the end of onCreate and again by reset.
     */
    private long mStartElapsedTime;
    /**
     * Four-thread executor handed to the module manager when the manager export runs.
     */
    private ExecutorService mExec;
    ConditionalValue<DataSourcePool> mDatasourcePool = new ConditionalValue<>();
    /**
     * Set only through the static setConfiguration. The static getConfiguration(Context) and
     * getServerMode wait on this value, not on the configuration module.
     */
    TriggerValue<CWConfigAbstraction> mConfiguration = new TriggerValue<>();
    /**
     * Lazily starts the CWModuleManager service on first use and caches it. Nearly every module
     * getter goes through it before waiting for its specific module.
     */
    ModuleInitializer<CWModuleManager> miModuleManager = new ModuleInitializer<>(this, CWModuleManager.class);
    /**
     * Filled only by setMCart. onMCart queues on it, while getMCart waits on the module manager
     * instead.
     */
    TriggerValue<CWMCart> mCWMCart = new TriggerValue<>();
    /**
     * Cached working project, guarded by this object's monitor through the synchronized getter and
     * setter.
     */
    CWProject mWorkingProject;

    Future<UIProperties> mUiProperties;
    /**
     * Static, so the logback setup is submitted once per process even if onCreate runs on more
     * than one application object.
     */
    static Future<Logback> mLogback;

    /**
     * Single-thread executor for onModule, so module callbacks are scheduled in submission order.
     */
    protected ExecutorService mModuleExec;

    /**
     * Returns once the forked thread holds the lock on the shared AddressFieldMappings, not once
     * parsing is done. Other code that synchronizes on that object then blocks until the raw
     * resource has been parsed.
     */
    private void setupAddressFieldMappings() {
        final SimpleCondition waiter = new SimpleCondition();
        Forked.fork(() -> {
            try {
                AddressFieldMappings addressFieldMappings = AddressFieldMappings.get();
                synchronized (addressFieldMappings) {
                    // The signal is sent inside the synchronized block, so the lock is already
                    // held when the caller resumes and no reader can get in before parsing starts.
                    waiter.signal();
                    addressFieldMappings.parse(getResources().openRawResource(R.raw.address_field_mappings));
                }
            } catch (Exception e) {
                // A parse failure is rethrown on the main thread so that it shows up there as a
                // crash instead of dying with the forked thread.
                main.run(() -> {
                    throw new RuntimeException(e);
                });

            }
        });
        try {
            waiter.await();
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Blocks without reacting to interrupts until the forked startup in onCreate reports success
     * or failure.
     */
    public static boolean initOkay(Context ctx) {
        return getInstance(ctx).mInitOkay.getUninterruptibly();
    }

    /**
     * Registers an XML text converter for Id. Ids are written with toJson and read back with
     * Id.parse(...).get().
     */
    protected static void registerXMLConverters() {
        XMLHelper.addTypeConverter(Id.class, new XMLHelper.TypeConverter<Id>() {
            @Override
            public Id fromString(String s) {
                return Id.parse(s).get();
            }

            @Override
            public String toString(Id object) {
                return object.toJson();
            }
        });
    }

    /**
     * This method is called when your application starts, in turn after the static initializer. This implementation
     * setups the logging system according to the slf4j standard using logback.
     */
    @Override
    public void onCreate() {
        // The order here matters: preferences and key-value storage are initialized first, and
        // instance is assigned before any later code can reach getInstance's fallback.
        super.onCreate();
        UtilJKVC.init(getFilesDir());
        SharedPreferencesConfig.init(getApplicationContext());

        instance = this;
        CWProjectPPMPreviews.registerRenderer(new CWProjectPPMPreviewRenderer(getApplicationContext()));
        DataSourceIntentContent.registerDTOUpdater(MediaCollectorDTOUpdater.INSTANCE);
        registerXMLConverters();

        // Created before initModules and before any onModule call, because onModule submits to it.
        mModuleExec = Executors.newSingleThreadExecutor();
        // Logging setup runs in the background, writing to "mps.log" with the arguments 2.
        // Services.provide below blocks until it has finished.
        if (mLogback == null) {
            mLogback = GCD.submit("setupLogback", () -> {
                Logback logback = Logback.setup(this, "mps.log", 2);
                logback.forwardPrintln();
                return logback;
            });
        }
        // Every Snappy codec call is routed to the de.brilaro.cewe.snappy implementation, and any
        // exception it throws is wrapped in an IOException so callers only have to handle that
        // type.
        Snappy.setSnappy(new Snappy.CompDecomp() {
            @Override
            public int uncompress(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws IOException {
                try {
                    return de.brilaro.cewe.snappy.Snappy.decode1(input, inOffset, len, output, outOffset);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }

            @Override
            public byte[] uncompress(byte[] input, int offset, int len) throws IOException {
                try {
                    return de.brilaro.cewe.snappy.Snappy.decode2(input, offset, len);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }

            @Override
            public int getMaxCompressedLength(int len) {
                // The output-buffer bound for compress() comes from org.iq80.snappy, while
                // encoding uses de.brilaro.cewe.snappy.
                return org.iq80.snappy.Snappy.maxCompressedLength(len);
            }

            @Override
            public int compress(byte[] uncompressed, int inOffset, int len, byte[] compressed, int outOffset) throws IOException {
                try {
                    return de.brilaro.cewe.snappy.Snappy.encode1(uncompressed, inOffset, len, compressed, outOffset);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });


        //initialize low level native tracer
        try {
            // A failure here is only logged, so startup continues without native traces.
            Tracer.setup(new File(getFilesDir(), nativeCrashLoggerFile), 6, 7, 8, 11);

        } catch (Throwable e) {
            Log.e(getClass().getName(), "Could not setup tracer - no traces from this", e);
        }

        try {

            // mLogback.get() blocks the main thread until the background logback setup is done, so
            // the Logback instance is registered as a service before any later module requires it.
            Services.provide(this, mLogback.get());
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        registerActivityLifecycleCallbacks(new LifecycleLogger());

        MediaStoreStaticInit.init();
        // Native libraries, image cache, graphics back ends, network defaults and feature flags
        // are initialized here. Any throwable sets mInitOkay to false instead of escaping the
        // thread.
        Forked.forkInto(mThreads, () -> {

            try {
                SoContext.initialize(this);
                loader.load();

                ImageCache.init(AbsApplicationCewe.this);
                ApplicationComponentCallback.register(AbsApplicationCewe.this);
                EmojiCompatHook.init();
                ViewImage2.setDefaultErrorHandlerAction(new ViewImage2ErrorHandlerAction(ViewImage2.getDefaultErrorHandlingAction()));
                //Set Defaults for new WDG Runtime
                BitmapPoolFactory.disablePooling();
                AndroidGraphics.getInstance().setTextRenderer(new EmojiCompatGlyphRenderer(this));
                SkiaGraphics.setReplacementDelegate(AndroidGraphics.getInstance());
                ImageDecoder.setDefaultDecoder(new AndroidImageDecoder());
                Native.ensure();
                CWProjectIndex.getDefaultIndex("<init>");
                DTFaces.init();
                try {
                    Workspaces.fromDirectory(null);
                } catch (Throwable ignored) {
                }
                new DataSourcePicasa();
                UnconfirmedOrdersToken.setDataDirectory(getFilesDir());
                // 30 * 1000 gives 30000 ms for both timeout values, on both HTTP client APIs.
                HTTPRequestBuilder.setDefaultTimeouts(30 * 1000, 30 * 1000);
                HTTPRequestBuilder.setForceTimeoutDefault(true);
                HTTPClient.setDefaultTimeouts(30 * 1000, 30 * 1000);
                addSSLCertificates();

                // Feature flags are fixed here, before mInitOkay is set, so code that waits on
                // initOkay sees the final values.
                Features.setActive(FeaturesLang.SyncAnnotations, true);
                Features.setActive(FeaturesLang.Debug, true);
                Features.setActive(ServiceContainer.FeaturesContainer.Debug, true);
                Features.setActive(FeaturesLang.AssertResultErrConsumption, false);
                Features.setActive(FeaturesCEWE.ShowProjectFSCHK, false);
                Features.setActive(UIController.FeaturesUIController.ClearFragmentsBackstackOnNewUIS, true);
                Features.setActive(UIController.FeaturesUIController.DestroyRecursivly, true);
                Features.setActive(UIController.FeaturesUIController.FixLeakingFocusViewInToolbar, true);
                Features.setActive(FeaturesWDYApp.ClearFragmentManagerOnSavedInstance, false);
                Features.setActive(FeaturesWDG.PrintSrcAnalyzeIfDecodingFailed, true);
                getServiceContainer().setTracking(true);
                AndroidGraphics.getInstance().setTemporaryFolder(getFontCache());
                //WDG Texture buffer trace rendering
                ViewImage2.setTrackAllocations(false);
                BitmapPoolFactory.AbsAndroidPool bitmapPool = BitmapPoolFactory.getDefaultPool();
                bitmapPool.setDebug(false);
                try {
                    MediaFileFactory.setDefaultVideoRecoderFactory(new AndroidVideoRecoderFactory(this));
                } catch (Throwable ex) {
                    try {
                        LoggerFactory.getLogger(getClass().getSimpleName()).error("Fix me for skia", ex);
                    } catch (Throwable th) {
                        //ignore
                        th.printStackTrace();
                    }
                }

                // Reached only when every step above has completed. The video-recorder factory
                // failure is caught separately and does not prevent this.
                mInitOkay.set(true);
            } catch (Throwable e) {
                // The failure is logged silently and reported as false; the main thread then exits
                // the process.
                SupportietySilentLogger.logSilently(e, AbsApplicationCewe.this);
                mInitOkay.set(false);
            }
        });
        try {
            // Blocks the main thread until the forked init has finished. On failure the process
            // exit is posted to the main looper and onCreate returns, so none of the remaining
            // setup runs.
            if (!mInitOkay.get()) {
                main.runLater(() -> System.exit(0));
                return;
            }
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException();
        }
        //setup hard coded address mappings
        setupAddressFieldMappings();

        // UI properties are built in the background; getUIProperties and the UIProperties service
        // export block on this future.
        mUiProperties = GCD.submit("setupUIProperties", () -> {

            // Waits for logging so that the debug screen-size log line below is written through
            // logback.
            mLogback.get();
            UIProperties.Builder pb = new UIProperties.Builder(AbsApplicationCewe.this, getResources().getColorStateList(R.color.btn_action_text_color));
            pb.setBtnActionTypeface(Typeface.DEFAULT_BOLD);
            pb.setBtnActionTextColor(getResources().getColorStateList(R.color.btn_action_text_color));

            Thread.sleep(100);
            UIProperties props = UIProperties.create(pb);

            de.brilaro.core.log.Log.d(AbsApplicationCewe.class, UIProperties.GetDebugScreenSize(AbsApplicationCewe.this));


            return props;
        });
        MFont.init(this);
        try {
            mInitOkay.await();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException();
        }

        // Declares the service-container modules, including the DataSourcePool and module-manager
        // exports that the module getters rely on.
        initModules();

        AppUpdateReceiver.runUpdates(this);

        // initialize RuntimeContext
        {
            // The cast assumes the runtime context singleton is the Android implementation.
            AndroidRuntimeContext runtime = (AndroidRuntimeContext) RuntimeContext.getInstance();
            runtime.init(this);
            runtime.setCacheDirectory(getCacheDir());
        }
        // Set after initModules, so getElapsedTime measures from this point in startup.
        mStartElapsedTime = SystemClock.elapsedRealtime();
        // Assigned after initModules has declared the manager export. The export reads this field
        // only when it runs.
        mExec = new ForkedExecutorService(4, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName()));
        try {
            long t0 = System.currentTimeMillis();

            // Only the time taken to submit the cleanup is logged, because the cleanup itself runs
            // asynchronously.
            clearLegacyStuff();

            long tTaken = System.currentTimeMillis()-t0;
            de.brilaro.core.log.Log.d(getClass(),"needed for setup persistence "+tTaken+"ms");

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Places.initialize(getApplicationContext(), getResources().getString(R.string.libwdy1_api_key));
    }

    /**
     * Two bundled CA certificates are always added. On devices below API 26 (VERSION_CODES.O) a
     * third bundled root certificate is added as well.
     */
    private void addSSLCertificates() {
        List<InputStream> trustedCAs = new ArrayList<InputStream>(){{
            add(getResources().openRawResource(R.raw.cewe_crt_1));
            add(getResources().openRawResource(R.raw.cewe_crt_2));
        }};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            trustedCAs.add(getResources().openRawResource(R.raw.letsencrypt_root_isrgrootx1));

        HTTPClient.addSSLCertificates(trustedCAs);
    }

    /**
     * Blocks until the background UI-properties task finishes. An interrupt becomes an
     * InterruptedRuntimeException and a task failure becomes a RuntimeException.
     */
    public UIProperties getUIProperties()  {
        try {
            return mUiProperties.get();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each declare registers a module of exports and requirements with the service container. Only
     * the first module is started here; the others are started on demand when a required type is
     * needed.
     */
    public void initModules() {
        getServiceContainer().declare(new ServiceDSL.Module() {
            // Building the pool also attaches the VFS cache and fills mDatasourcePool, which
            // releases threads blocked in getDatasourcePool.
            ServiceDSL.export<DataSourcePool> pool = () -> {
                ISourceManager mgr = SourceManager.init();
                mVFSPool = mgr.getDataSourcePool();
                initCache(mVFSPool);
                // the pool getDatasourcePool waits for (nothing else sets it)
                mDatasourcePool.set(mVFSPool);
                return mVFSPool;
            };
        }).start();

        getServiceContainer().declare(new ServiceDSL.Module() {
            // Exposes the UI properties as a service; whoever requires it blocks until the
            // background build finishes.
            ServiceDSL.export<UIProperties> props = () -> getUIProperties();
        });

        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.export<ServiceAndroidCrashHandler> handler = () -> new ServiceAndroidCrashHandler();
        });

        // The crash collector needs the Application, a ServiceCrashHandler and Logback. It writes
        // into a "crashes" folder under getFilesDir() and combines system, Android, config,
        // exported-project, build, log, logcat and native-signal collectors.
        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<Application> app;
            ServiceDSL.require<ServiceCrashHandler> handler;
            ServiceDSL.require<Logback> logback;

            ServiceDSL.export<ServiceCrashDataCollector> collector = () -> {
                return new ServiceCrashDataCollector(new File(app.require().getFilesDir(), "crashes"),
                        handler.require(),
                        new CollectorSystem(),
                        new CollectorAndroid(AbsApplicationCewe.this),
                        new CollectorCeweConfig(),
                        new CollectorExportedProjects(new File(Environment.getExternalStorageDirectory(), AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder())),
                        new CollectorBuildConfig(),
                        logback.require().getDataCollector(),
                        new CollectorLogcat(),
                        new CollectorSignals()
                );
            };
        });

        getServiceContainer().declare(new ServiceDSL.Module() {
            ServiceDSL.require<Application> app;
            // The cache observer is a shared requirement of the module-manager export and of
            // MAnalyticsInit.
            ServiceDSL.export<ServiceCacheObserver> cacheObserver = () -> new ServiceCacheObserver(app.require());
        });
        getServiceContainer().declare(new ServiceDSL.Module() {

            ServiceDSL.require<ServiceCacheObserver> cacheObserver;
            // The manager is built only after the DataSourcePool export, using mExec and the
            // module list returned by configureCEWE. It is started before being returned.
            @ServiceDSL.After(DataSourcePool.class)
            ServiceDSL.export<CFWModuleManager> manager = () -> {

                mCeweModuleManager = new CFWModuleManager(mExec, configureCEWE(cacheObserver.require(), SharedPreferencesConfig.getInstance()));
                mCeweModuleManager.start();
                return mCeweModuleManager;
            };

            Executor is = Exec.inMain();

        });


        // setting analytics non blocking in background
        Services.runOnce(this, ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running), AbsAnalyticsCewe.class, analytics -> {
            // Signals the setup condition before delivering the value, so a concurrent
            // getAnalytics will not declare a second MAnalyticsInit.
            mAnalyticsSetup.signal();
            mAnalytics.set(analytics);


        });
        // the XTCI service of the module, for getXtciService and onXtciService
        Services.runOnce(this, ServiceDSL.ifExport(CWMXTCIService.class, ServiceContainer.ServiceStatus.Running), CWMXTCIService.class, xtci -> mXtciService.set(xtci.getXTCI()));
    }

    /**
     * Reads the resources module without waiting. It assumes the module manager exists and the
     * module has already finished initializing.
     */
    @Deprecated
    public CWResourcesFactory getCeweResourcesInMain() {
        CWModuleManager mm = getCEWEModuleManager();
        CWMResources mResources = mm.getModule(CWMResources.class);
        return mResources.getFactory();
    }

    @Deprecated
    public static CWResourcesFactory getCeweResourcesInMain(Context ctx) {
        return getInstance(ctx).getCeweResourcesInMain();
    }

    /**
     * The static variants resolve the application through getInstance and then use the blocking
     * instance method.
     */
    public static CWResourcesFactory getCeweResources(Context ctx) throws InterruptedException {
        main.assertNotInMain();
        return getInstance(ctx).getCeweResources();
    }

    /**
     * First waits for the module manager through miModuleManager, then waits until CWMResources
     * reports init complete, and returns its factory.
     */
    public CWResourcesFactory getCeweResources() throws InterruptedException {
        main.assertNotInMain();

        CWModuleManager mm = miModuleManager.get();
        CWModuleWaiter<CWMResources> waiter = new CWModuleWaiter<>(mm, CWMResources.class);
        CWMResources res = waiter.await();
        return res.getFactory();

    }

    public static CWMResources getCWMResources(Context ctx) throws InterruptedException {
        main.assertNotInMain();
        return getInstance(ctx).getCWMResources();
    }

    /**
     * Same waiting path as getCeweResources, but returns the module itself.
     */
    public CWMResources getCWMResources() throws InterruptedException {
        main.assertNotInMain();
        CWModuleManager mm = miModuleManager.get();
        CWModuleWaiter<CWMResources> waiter = new CWModuleWaiter<>(mm, CWMResources.class);
        return waiter.await();
    }

    public static CWMCustomization getCWMCustomization(Context ctx) throws InterruptedException {
        main.assertNotInMain();
        return getInstance(ctx).getCWMCustomization();
    }

    public CWMCustomization getCWMCustomization() throws InterruptedException {
        main.assertNotInMain();
        CWModuleManager mm = miModuleManager.get();
        CWModuleWaiter<CWMCustomization> waiter = new CWModuleWaiter<>(mm, CWMCustomization.class);
        return waiter.await();
    }


    public static CWWorkspace getWorkspace(Context ctx) throws InterruptedException {
        main.assertNotInMain();
        return getInstance(ctx).getWorkspace();
    }

    /**
     * Like getCeweResourcesInMain, this does not wait and needs the module manager and workspace
     * module to be ready.
     */
    @Deprecated
    public CWWorkspace getWorkspaceInMain() {
        CWMWorkspace mWorkspace = getCEWEModuleManager().getModule(CWMWorkspace.class);
        return mWorkspace.getWorkspace();
    }

    /**
     * Blocks until CWMWorkspace has initialized, then returns its workspace.
     */
    public CWWorkspace getWorkspace() throws InterruptedException {
        main.assertNotInMain();
        CWModuleManager mm = miModuleManager.get();
        CWModuleWaiter<CWMWorkspace> waiter = new CWModuleWaiter<>(mm, CWMWorkspace.class);
        return waiter.await().getWorkspace();

    }

    public static ServiceProjects getServiceProjects(Context ctx) throws InterruptedException {
        main.assertNotInMain();
        return getInstance(ctx).getServiceProjects();
    }

    /**
     * Waits for the same workspace module as getWorkspace but returns its service view.
     */
    public ServiceProjects getServiceProjects() throws InterruptedException {
        main.assertNotInMain();
        CWModuleManager mm = miModuleManager.get();
        CWModuleWaiter<CWMWorkspace> waiter = new CWModuleWaiter<>(mm, CWMWorkspace.class);
        return waiter.await().getServiceWorkspace();

    }

    /**
     * Returns null until the manager export in initModules has run; getConfiguration and the
     * in-main getters depend on this.
     */
    public CFWModuleManager getCEWEModuleManager() {
        return mCeweModuleManager;
    }

    public File getConfigurationFile() {
        return new File(getFilesDir(), "cewe.cfg");
    }


    public File getReloadableResourceCache() {
        return new File(getFilesDir(), "reloadable.cache");
    }


    /**
     * Supplies the module list the module manager is built from. It is called once, inside the
     * manager export, with the shared cache observer and preferences config.
     */
    protected abstract List<CWModule> configureCEWE(ServiceCacheObserver cacheObserver, CWConfigAbstraction config);


    public abstract String getBuildFlavor();

    public abstract String getBuildAppstore();

    public abstract String getBuildPackageName();

    public abstract String getCEWEVersionName();

    public abstract int getAppNameResource();

    /**
     * Its value names the marker file clearLegacyStuff checks, so changing it triggers the
     * old-cache sweep again.
     */
    protected abstract int getBlobStoreVersion();

    public DataSourcePool getVFSPool() {
        return this.mVFSPool;
    }

    /**
     * Milliseconds since the last start mark, taken from the monotonic elapsed-realtime clock, so
     * wall-clock changes do not affect it.
     */
    @Override
    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - mStartElapsedTime;
    }

    /**
     * Attaches the global VFS cache to the pool before the pool is published to waiters.
     */
    private void initCache(DataSourcePool mVFSPool) {
        mVFSPool.setCache(VFS.getCache());
    }


    /**
     * Prefers external cache storage and falls back to internal cache storage when external
     * storage is unavailable.
     */
    private File getFontCache() {
        File file = getExternalCacheDir();
        if (null == file) {
            file = getCacheDir();
        }
        return file;
    }

    /**
     * this needs to be called from a new activity
     */
    public void reset(Activity starter) {
        // Downloadable resources are cleared on a forked thread; the rest runs on the main thread
        // and ends by restarting the starter activity and exiting the process.
        Forked.forkRunIgnoreInterrupt(() -> {
            UtilDependencies.clearDownloadableResources(this);
            // the reset of the services has to run on main
            main.runNow(() -> {
                // The cached XTCI service and data source pool are cleared, stored remote-config
                // defaults and the push cache are removed, and the module manager is reset and
                // started again before the process exits.
                mStartElapsedTime = SystemClock.elapsedRealtime();
                mXtciService.reset();
                mDatasourcePool.reset();
                UtilFirebaseRemoteConfig.removeStoredDefaults(this);
                TradingPartnerPushConfig.clearHpPushCache();
                getCEWEModuleManager().reset();

                getCEWEModuleManager().start();

                RestartActivity.startRestartActivity(starter, starter.getClass());
                starter.finish();
                System.exit(0);
            });

        });
    }

    /**
     * Uses a marker file per blob-store version. For example, version 3 checks files/VERSION_3; if
     * it is missing, the sweep is submitted and the marker is created.
     */
    private void clearLegacyStuff() throws IOException {
        File test = new File(getFilesDir(), "VERSION_"+getBlobStoreVersion());
        if (!test.exists()) {
            GCD.submit("cleaner", new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    File fileToClear = getExternalCacheDir();
                    if (fileToClear == null) {
                        fileToClear = getCacheDir();
                    }
                    if (fileToClear == null) {
                        return null;
                    }
                    File[] files = fileToClear.listFiles();
                    for (File file : files) {
                        // Deletes cache directories whose names start with "nfs" and entries named
                        // exactly istore, photiety or ksp. Everything else in the cache folder is
                        // left untouched.
                        if ((file.isDirectory() && file.getName().startsWith("nfs")) || file.getName().equals("istore") || file.getName().equals("photiety") || file.getName().equals("ksp")) {
                            de.brilaro.core.log.Log.w(getClass(), "Removing old cache: " + file);
                            Filesystem.getInstance().deleteRecursive(file);
                        }
                    }
                    return null;
                }
            }).addCallback(new ExceptionCallback());

            // The marker is created right after the task is submitted, not when the task finishes.
            test.createNewFile();
        }

    }

    /**
     * The first caller to find the setup condition unsignaled signals it and starts
     * MAnalyticsInit. Every caller then blocks until an analytics instance is set.
     */
    public AbsAnalyticsCewe getAnalytics() throws InterruptedException {
        main.assertNotInMain();
        synchronized (mAnalyticsSetup) {
            if (!mAnalyticsSetup.isSignaled()) {
                mAnalyticsSetup.signal();
                getServiceContainer().declare(new MAnalyticsInit()).start();
            }
        }
        return mAnalytics.get();
    }

    public static AbsAnalyticsCewe getAnalytics(Context ctx) throws InterruptedException {
        main.assertNotInMain();
        return getInstance(ctx).getAnalytics();
    }

    /**
     * Setting null clears the setup condition as well, so the next getAnalytics starts
     * initialization again.
     */
    public void setAnalytics(AbsAnalyticsCewe analytics) {
        mAnalytics.set(analytics);

        if (analytics != null) {
            mAnalyticsSetup.signal();
        } else {
            mAnalyticsSetup.reset();

        }
    }

    /**
     * Returns null while the module manager does not exist yet. Unlike the static
     * getConfiguration(Context), it reads the configuration module directly.
     */
    public CWConfigAbstraction getConfiguration() {
        if (getCEWEModuleManager() != null) {
            CWMConfiguration mConfiguration = getCEWEModuleManager().getModule(CWMConfiguration.class);
            return mConfiguration.getConfigurationDelegate();
        } else {
            return null;
        }
    }

    /**
     * Blocks until setServicePermissions has been called.
     */
    public ServicePermissions getServicePermissions() throws InterruptedException {
        return mServicePermissions.get();
    }

    public void setServicePermissions(ServicePermissions perm) {
        mServicePermissions.set(perm);
    }

    /**
     * App-level feature flags; ShowProjectFSCHK is switched off during startup.
     */
    public enum FeaturesCEWE implements Features.Feature {
        ShowProjectFSCHK,
        ;

        public boolean isActive() {
            return Features.isActive(this);
        }
    }

    /**
     * Used by MAnalyticsInit to build the analytics module, which is then created with
     * cwModuleCreate(null).
     */
    protected abstract CWMAnalytics createAnalytics(ServiceCacheObserver serviceCacheObserver);


    /**
     * Always logs the error. The crash UI is shown only when the tag is newly added to
     * HIDDEN_CRASH_TAGS, so repeats of a tag are only logged. Both steps run asynchronously, the
     * second through the activity's crash UI.
     */
    public static void crashOnce(Context context, String tag, Throwable e) {
        // The work is queued through onModule, so crashOnce returns immediately and the logging
        // waits for the configuration module.
        onModule(context, CWMConfiguration.class, mc -> {
            LoggerFactory.getLogger(AbsApplicationCewe.class).error(tag, e);

            // addTagIfAbsent returns false when the tag was already recorded, which is how repeats
            // are detected.
            if (!mc.addTagIfAbsent("HIDDEN_CRASH_TAGS", tag)) {
                //this crash already happened
                return;
            }
            // the crash UI is the activity's export, in the application's service container
            Services.runOnce(getInstance(context), ServiceAndroidCrashUI.class, sw -> {

                sw.submit(context, Thread.currentThread(), e);
            });

        });

    }

    /**
     * Falls back to the static instance if the application context is not an AbsApplicationCewe.
     */
    public static AbsApplicationCewe getInstance(Context context) {
        // Every static Context-based accessor resolves the application through this method.
        try {

            return (AbsApplicationCewe) context.getApplicationContext();
        } catch (ClassCastException e) {
            // The mismatch is reported through crashOnce before the fallback is returned, because
            // the app context is not of the expected type.
            if (instance != null) {
                crashOnce(instance, "GET_APP_INSTANCE_FAILURE", e);
            }
            return instance;
        }
    }


    /**
     * Blocks until the DataSourcePool export has set the pool.
     */
    public DataSourcePool getDatasourcePool() throws InterruptedException {
        main.assertNotInMain();
        // ensure that others are able to access the pool
        miModuleManager.get();
        return mDatasourcePool.get();

    }

    public static DataSourcePool getDatasourcePool(Context ctx) throws InterruptedException {
        AbsApplicationCewe instance = getInstance(ctx);
        return instance.getDatasourcePool();
    }

    /**
     * Releases waiters in getDatasourcePool; setting the pool twice replaces the earlier value.
     */
    public static void setDatasourcePool(Context ctx, DataSourcePool dp) {
        getInstance(ctx).mDatasourcePool.set(dp);
    }


    /**
     * Blocks until the XTCI module service is running or setXtciService is called, and again after
     * reset until a new value arrives.
     */
    public static XTCIService getXtciService(Context ctx) throws InterruptedException {
        return getInstance(ctx).mXtciService.get();
    }

    public static void setXtciService(Context ctx, XTCIService xtciService) {
        getInstance(ctx).mXtciService.set(xtciService);
    }

    /**
     * Queues the procedure on the trigger, to run with the XTCI service once one is set.
     */
    public static void onXtciService(Context ctx, Procedure<XTCIService> run) {
        getInstance(ctx).mXtciService.then(run::apply);
    }

    /**
     * Blocks until setConfiguration has been called; this does not read the configuration module.
     */
    public static CWConfigAbstraction getConfiguration(Context ctx) throws InterruptedException {
        return getInstance(ctx).mConfiguration.get();
    }

    public static void setConfiguration(Context ctx, CWConfigAbstraction configuration) {
        getInstance(ctx).mConfiguration.set(configuration);
    }

    public static void onConfiguration(Context ctx, Procedure<CWConfigAbstraction> run) {
        getInstance(ctx).mConfiguration.then(run::apply);
    }

    public CWMConfiguration getMConfiguration() throws InterruptedException {
        main.assertNotInMain();
        CWModuleManager mm = miModuleManager.get();
        CWModuleWaiter<CWMConfiguration> waiter = new CWModuleWaiter<>(mm, CWMConfiguration.class);
        return waiter.await();

    }

    public static CWMConfiguration getMConfiguration(Context ctx) throws InterruptedException {
        main.assertNotInMain();
        return getInstance(ctx).getMConfiguration();
    }

    public CWMXTCIService getMXtciService() throws InterruptedException {
        main.assertNotInMain();
        CWModuleManager mm = miModuleManager.get();
        CWModuleWaiter<CWMXTCIService> waiter = new CWModuleWaiter<>(mm, CWMXTCIService.class);
        return waiter.await();
    }

    public static CWMXTCIService getMXtciService(Context ctx) throws InterruptedException {
        return getInstance(ctx).getMXtciService();
    }

    /**
     * Polls the declared modules every 5 ms with no timeout. It returns as soon as any module
     * exports a subtype of the requested type, and stops only through an interrupt.
     */
    public void waitForServiceDeclaration(Class<?> type) throws InterruptedException {
        for (; ; ) {
            for (ServiceContainer.DeclaredModule dm : getServiceContainer().getModules()) {
                for (Class<?> et : dm.getExportedTypes()) {
                    if (type.isAssignableFrom(et)) {
                        return;
                    }
                }
            }
            Thread.sleep(5);
        }
    }

    public CWMSetup getMSetup() throws InterruptedException {
        main.assertNotInMain();
        return new CWModuleWaiter<>(miModuleManager.get(), CWMSetup.class).await();
    }

    public static CWMSetup getMSetup(Context ctx) throws InterruptedException {
        return getInstance(ctx).getMSetup();
    }

    public CWMFulfillment getMFulfillment() throws InterruptedException {
        main.assertNotInMain();
        return new CWModuleWaiter<>(miModuleManager.get(), CWMFulfillment.class).await();
    }

    public static CWMFulfillment getMFullfillment(Context ctx) throws InterruptedException {
        return getInstance(ctx).getMFulfillment();
    }

    /**
     * The module manager lookup and the listener registration run on the single-thread module
     * executor, so calls are handled in order. An interrupt drops the procedure silently.
     */
    public static <T> void onModule(Context ctx, Class<T> clazz, Procedure<T> onModule) {
        AbsApplicationCewe app = getInstance(ctx);
        app.mModuleExec.submit(() -> {
            try {
                new CWModuleWaiter<>(app.miModuleManager.get(), clazz).on(onModule);
            } catch (InterruptedException e) {
            }
        });
    }

    public static void onMConfiguration(Context ctx, Procedure<CWMConfiguration> onConfig) {
        onModule(ctx, CWMConfiguration.class, onConfig);
    }

    /**
     * Waits on the module manager's CWMCart, not on the value stored by setMCart.
     */
    public static CWMCart getMCart(Context ctx) throws InterruptedException {
        main.assertNotInMain();
        CWModuleManager mm = getInstance(ctx).miModuleManager.get();
        return new CWModuleWaiter<>(mm, CWMCart.class).await();
    }

    /**
     * Fills the cart trigger that onMCart waits on.
     */
    public static void setMCart(Context ctx, CWMCart cart) {
        getInstance(ctx).mCWMCart.set(cart);
    }

    public static void onMCart(Context ctx, Procedure<CWMCart> onCart) {
        getInstance(ctx).mCWMCart.then(onCart::apply);
    }

    /**
     * The runnable runs on the onModule path and only when the configuration says development
     * mode. Otherwise it is dropped.
     */
    public static void onDevelopmentMode(Context context, Runnable run) {
        onMConfiguration(context, cfg -> {
            if (cfg.getPhotoworldConfiguration().isDevelopmentMode()) {
                run.run();
            }
        });
    }

    /**
     * A null id matches whatever project is cached. A non-null id must equal the cached project's
     * id; otherwise, or when nothing is cached, the result is null.
     */
    public synchronized CWProject getWorkingProject(String projectId) {
        if (mWorkingProject != null) {
            if (projectId == null || mWorkingProject.getId().equals(projectId)) {
                return mWorkingProject;
            }
        }
        return null;
    }

    public synchronized void setWorkingProject(CWProject project) {
        mWorkingProject = project;
    }

    /**
     * For example, if "a" is cached, asking for "a" or null returns it. Asking for "b" loads "b"
     * from the workspace and replaces the cache. Asking for null with nothing cached throws.
     */
    public CWProject getOrLoadWorkingProject(String projectId) throws InterruptedException {
        main.assertNotInMain();

        CWProject mProject = getWorkingProject(projectId);
        if (mProject != null) {
            return mProject;

        }
        if (projectId == null) {
            throw new IllegalArgumentException("projectId cannot be null if unsure if it needs to be loaded");
        }
        CWWorkspace workspace = getWorkspace();

        // Blocks until the workspace load completes.
        CWProject working = (CWProject) workspace.load(projectId).get();
        setWorkingProject(working);
        return working;
    }

    public static void setWorkingProject(Context context, CWProject project) {
        getInstance(context).setWorkingProject(project);
    }


    public static CWProject getOrLoadWorkingProject(Context context, String projectId) throws InterruptedException {
        main.assertNotInMain();
        return getInstance(context).getOrLoadWorkingProject(projectId);
    }

    /**
     * The flags are checked in order Live, Test, Dev/TXTCI, so the first matching flag wins. The
     * configuration comes from the static getConfiguration, which blocks until one has been set.
     */
    public static ServerMode getServerMode(Context others) throws InterruptedException {
        main.assertNotInMain();
        CWCXTCIService srv = new CWCXTCIService(getConfiguration(others));
        XTCIServerData d = srv.getXTCIServerData();
        if (d.isLive()) {
            return ServerMode.Live;
        }
        if (d.isTest()) {
            return ServerMode.Test;
        }
        if (d.isDev() || d.isTXTCI()) {
            return ServerMode.Dev;
        }
        throw new IllegalStateException("unknown server mode");
    }

    public enum ServerMode {
        Live,
        Test,
        Dev;
    }

    /**
     * True only for the exact flavor name "photoworlddm".
     */
    public boolean isDM() {
        return getBuildFlavor().equals("photoworlddm");
    }

    /**
     * Frees the in-memory list-adapter cache in addition to the platform's own low-memory
     * handling.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DSListRecyclerViewAdapterCacheInMemory.INSTANCE.clear();
    }

    /**
     * Service module that creates the analytics module once the cache observer is available. It
     * exports itself so that starting it runs this export.
     */
    class MAnalyticsInit extends ServiceDSL.Module {
        ServiceDSL.require<ServiceCacheObserver> cacheObserverr;

        ServiceDSL.export<MAnalyticsInit> _export = () -> {
            ServiceCacheObserver cacheObserver = cacheObserverr.require();
            Forked.fork(() -> {
                // Skips creation when analytics has already been set, for example by the runOnce
                // hook in initModules.
                if(mAnalytics.isSet()){
                    return;
                }
                try {
                    // A critical module failure is rethrown as a RuntimeException on the forked
                    // thread.
                    createAnalytics(cacheObserver).cwModuleCreate(null);
                } catch (CriticalModuleException e) {
                    throw new RuntimeException(e);
                }
            });
            return MAnalyticsInit.this;
        };
    }


    /**
     * Lazily starts one service type in the container and caches it. Concurrent callers wait on
     * the setupRunning monitor until the first caller's setup has delivered the value.
     */
    protected static class ModuleInitializer<T> {
        ConditionalValue<T> module = new ConditionalValue<>();
        AtomicBoolean setupRunning = new AtomicBoolean();
        AbsApplicationCewe app;
        Class<T> moduleClass;

        public ModuleInitializer(AbsApplicationCewe app, Class<T> moduleClass) {
            this.app = app;
            this.moduleClass = moduleClass;
        }

        /**
         * The first caller marks setup as running, starts the service and declares a module whose
         * run step stores the value and clears the flag. It then calls get again, which waits for
         * that step and returns the cached value.
         */
        T get() throws InterruptedException {
            main.assertNotInMain();
            synchronized (setupRunning) {
                // A loop rather than a single wait, so wakeups that happen before the flag is
                // cleared go back to waiting.
                while (setupRunning.get()) {
                    setupRunning.wait();
                }
                synchronized (module) {
                    if (module.isSet()) {
                        return module.get();
                    }

                }
                // Set under the monitor, so only one caller at a time starts the service and
                // declares the module.
                setupRunning.set(true);
            }


            app.getServiceContainer().start(moduleClass);

            app.getServiceContainer().declare(new ServiceDSL.Module() {
                ServiceDSL.require<T> require = new ServiceDSL.DeclRequire<>(moduleClass);


                // The value is stored before the flag is cleared and waiters are notified, so a
                // woken waiter finds it set.
                ServiceDSL.run code = () -> {
                    module.set(require.require());

                    synchronized (setupRunning) {
                        setupRunning.set(false);
                        setupRunning.notifyAll();
                    }
                };

                Executor ri = Exec.inBackground();
            }).start();
            return get();
        }

    }

    /**
     * Adds the native trace file to crash reports when it exists. If reading fails, the
     * exception's stack trace is written into the same report entry.
     */
    private class CollectorSignals implements ServiceCrashDataCollector.DataCollector {


        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
            ctx.write(nativeCrashLoggerFile, new Procedure<OutputStream>() {
                @Override
                public void apply(OutputStream outputStream) {
                    try {
                        File localFile = new File(getFilesDir(), nativeCrashLoggerFile);
                        if (localFile.exists()) {
                            try (InputStream src = new FileInputStream(localFile)) {
                                UtilIO.transfer(src, outputStream);
                            }
                        }
                        // The native crash checker file is deleted after the trace has been copied
                        // into the report, and also when no trace file existed.
                        NativeCrashChecker.deleteCheckerFile(AbsApplicationCewe.this);
                    } catch (Exception e) {
                        try (PrintStream printStream = new PrintStream(outputStream)) {
                            e.printStackTrace(printStream);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks for two fixed zip names in the parent of the exported-projects folder and imports
     * whichever of them exist.
     */
    private class CollectorExportedProjects implements ServiceCrashDataCollector.DataCollector {
        private File mProjectFolder;

        public CollectorExportedProjects(File projectFolder) {
            mProjectFolder = projectFolder;
        }

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
            File p0 = new File(mProjectFolder.getParentFile(), "cewe_crash_log_projects0.zip");
            if (p0.exists()) {
                ctx.importFile("cewe_crash_log_projects0.zip", p0, true);
            }
            File p1 = new File(mProjectFolder.getParentFile(), "cewe_crash_log_projects1.zip");
            if (p1.exists()) {
                ctx.importFile("cewe_crash_log_projects1.zip", p1, true);
            }
        }
    }

    /**
     * Writes every preferences-config key with its value into cewecfg.json in the crash report.
     */
    private class CollectorCeweConfig implements ServiceCrashDataCollector.DataCollector {
        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
            SharedPreferencesConfig sharedPreferencesConfig = SharedPreferencesConfig.getInstance();
            JSONObject jsonConfig = new JSONObject();
            Iterable<String> keys = sharedPreferencesConfig.getKeys();
            for (String key : keys) {
                IEntry entry = sharedPreferencesConfig.getEntry(key);
                jsonConfig.put(entry.getName(), entry.getValue());
            }
            ctx.write("cewecfg.json", jsonConfig);
        }
    }

    /**
     * Copies the output of "logcat -d" into logcat.log. The -d option makes logcat dump the
     * current buffer and exit, so the copy ends.
     */
    private class CollectorLogcat implements ServiceCrashDataCollector.DataCollector {

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
            ctx.write("logcat.log", new Procedure<OutputStream>() {
                @Override
                public void apply(OutputStream outputStream) {
                    try {
                        Process process = Runtime.getRuntime()
                                .exec(new String[]{"/system/bin/logcat", "-d"});
                        UtilIO.transfer(process.getInputStream(), outputStream);
                    } catch (Exception e) {
                        try (PrintStream printStream = new PrintStream(outputStream)) {
                            e.printStackTrace(printStream);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private class CollectorBuildConfig implements ServiceCrashDataCollector.DataCollector {
        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
            ctx.write("buildConfig.json", describeBuildConfig());
        }
    }

    /**
     * Supplies the JSON written to buildConfig.json in crash reports.
     */
    protected abstract JSONObject describeBuildConfig();

    /**
     * Listens to the module manager and delivers the first initialized module whose class is
     * assignable to the requested type. await blocks until then, and on queues a procedure for
     * that value.
     */
    protected static class CWModuleWaiter<T> implements AbsModuleManager.ModuleListener {
        CWModuleManager manager;
        Class<T> moduleClass;
        /**
         * Constructed with Forked::fork. await reads it and onModuleInitComplete sets it.
         */
        @SuppressWarnings("unchecked")
        TriggerValue<T> condition = new TriggerValue<>(Forked::fork);

        public CWModuleWaiter(CWModuleManager manager, Class<T> moduleClass) {
            this.manager = manager;
            this.moduleClass = moduleClass;
            // Registration happens in the constructor, so every waiter starts listening as soon as
            // it exists.
            manager.registerModuleListener(this, true);
        }

        public void on(Procedure<T> onModule) {
            condition.then(onModule::apply);
        }

        public T await() throws InterruptedException {
            return condition.get();
        }

        @Override
        public void onModuleInitStarted(AbsModuleManager<?> manager, IModule cfwModule) {

        }

        @SuppressWarnings("unchecked")
        @Override
        public void onModuleInitComplete(AbsModuleManager<?> manager, IModule cfwModule) {
            // Matching uses isAssignableFrom, so a subclass of the requested module type also
            // completes the wait.
            if (moduleClass.isAssignableFrom(cfwModule.getClass())) {
                condition.set((T) cfwModule);
                // Unregistering after the first match means the trigger is set only once per
                // waiter.
                this.manager.unregisterModuleListener(this);
            }
        }


    }

}
