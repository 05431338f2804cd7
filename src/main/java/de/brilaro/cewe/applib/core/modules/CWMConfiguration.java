/*
 * Builds and starts the application's configuration module. When the module manager creates it,
 * cwModuleCreate does the following in order: it wraps the shared configuration delegate in a
 * CWCConfigPhotoworld, wipes the cache folder if the stored cache version differs from the app's
 * expected one, fills in H2 storage defaults, registers image effects and borders, and starts
 * background reflection preloading. It then configures the pending XTCI module, registers itself
 * as a service and adds the hash-resource data source. CWCConfigPhotoworld declares every typed
 * key with its default and offers getters and setters over entries of that same delegate; some
 * setters commit at once. mConfiguration and mRef are only assigned inside cwModuleCreate, so they
 * are unset until creation has run.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.os.Environment;

import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.effects.Effects;

import de.brilaro.athentech.perfectlyclear.PerfectlyClearDefault;
import de.brilaro.athentech.perfectlyclear.PerfectlyClearFixDark;
import de.brilaro.athentech.perfectlyclear.PerfectlyClearFixTint;
import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWCCore;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.IAppLibSpecifics;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWCResources;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderFactory;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.HelloRequest;
import de.brilaro.cewe.xtci.model.HelloRequestResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsRequest;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.SessionRequest;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.IEntry;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider;
import de.brilaro.xml.serializer.reflection.ReflectionCache;

import effects.PFCSemaphore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Features;
import std.services.ServiceContainer;
import std.services.Services;

/**
 * This module is responsible for the configuration of the default module.
 *
 */
public class CWMConfiguration extends de.brilaro.cewe.app.modules.CWMConfiguration {


    /**
     * Typed view over the config delegate. It is created in cwModuleCreate and is null before
     * that, so getPhotoworldConfiguration returns null until the module has been created.
     */
    private CWCConfigPhotoworld mConfiguration;
    /**
     * Kept for the file and cache folders, the service registration and the VFS pool lookup.
     */
    private Context mContext;
    /**
     * Handle from Services.provide. cwModuleDestroy and reset call remove on it, so they expect
     * cwModuleCreate to have run first.
     */
    private ServiceContainer.DeclaredModule mRef;

    /**
     * Only stores its arguments. All real setup is deferred to cwModuleCreate, which the module
     * manager drives.
     */
    public CWMConfiguration(Context context, File projectFullPath, CWConfigAbstraction mConfigurationDelegate,
                            ModuleDependency... deps) {
        super(projectFullPath, mConfigurationDelegate, deps);
        mContext = context;

    }

    /**
     * Returns the app-private internal files folder of the stored Context, not the configured
     * project or cache folder.
     */
    public File getFilesDir() {
        return mContext.getFilesDir();
    }

    /**
     * The order matters here. The typed config must exist before the cache check reads
     * CACHE_VERSION. The H2 defaults are written before anything that may open resources.
     * setConfiguration is handed the delegate only at the very end, after all registrations are
     * done.
     */
    @Override
    protected void cwModuleCreate(CWModuleManager m) {
        super.cwModuleCreate(m);
        // The wrapper must be built after super.cwModuleCreate, since it reads through
        // getConfigDelegate().
        mConfiguration = new CWCConfigPhotoworld(mContext, getConfigDelegate());
        IAppLibSpecifics specifics = AppLibSpecificsFactory.getAppSpecifics();
        // The debug flag from the core config drives both the project filesystem-check feature
        // and, further down, the XTCI module's debug mode.
        boolean debug = mConfiguration.getCoreConfig().isDebug();
        Features.setActive(AbsApplicationCewe.FeaturesCEWE.ShowProjectFSCHK, debug);

        // check cache version
        int cacheVersion = mConfiguration.getEntry(CWCConfigPhotoworld.CACHE_VERSION).getInteger();
        // The stored version defaults to 0 in getDeclaredFields. For example, if the stored value
        // is 0 and specifics.getCacheVersion() returns 3, the cache folder is wiped and 3 is
        // written back. On the next start both values are 3, so nothing is deleted.
        if (cacheVersion != specifics.getCacheVersion()) {
            org.slf4j.LoggerFactory.getLogger(getClass()).warn("deleting the cache, cache-version does not match. Found {} but expected {}",cacheVersion,specifics.getCacheVersion());
            // discard the cache
            File cacheDir = mConfiguration.getCacheDir();
            // getCacheDir has just created the folder if it was missing, or thrown if it could
            // not. The recursive delete then removes everything cached under it.
            Filesystem.getInstance().deleteRecursive(cacheDir);
            // Recreates the folder right away so that code writing to the cache later finds it
            // present.
            cacheDir.mkdirs();
            org.slf4j.LoggerFactory.getLogger(getClass()).warn("deleted {}", cacheDir);
            // Stores the new version so the wipe happens only once per version change.
            mConfiguration.getEntry(CWCConfigPhotoworld.CACHE_VERSION).setInteger(specifics.getCacheVersion());
        }

        // init if its null
        if (getConfigDelegate().getEntry("CWRES_H2FS").getValue() == null || getConfigDelegate().getEntry("CWRES_H2FS").getValue().equals(CWResourcesFactory.H2Filesystem.nio.toString())) {
            // A missing value, and also an existing nio setting, are both replaced by DEFAULT. Any
            // other stored choice is left alone.
            new CWCResources(getConfigDelegate()).setH2Filesystem(CWResourcesFactory.H2Filesystem.DEFAULT);
        }
        // The tweak string is only seeded when the entry has no value. A value that is already
        // stored, even an empty one, is kept.
        if (getConfigDelegate().getEntry("CWRES_H2TWEAKS").getValue() == null) {
            getConfigDelegate().getEntry("CWRES_H2TWEAKS").setValue("FILE_LOCK=FILE");
        }

        // Returns at once. The scans run on a background task while the rest of creation
        // continues.
        preloadXMLModels();
        registerEffects();
        registerBorders();

        // Forced on and committed at every module creation, so a value switched off earlier does
        // not survive a restart.
        getPhotoworldConfiguration().setPPM2MCFExportEnabled(true);

        // The permit count comes from PFC_NUM_THREADS, which defaults to 4. This caps how many PFC
        // operations hold the semaphore at the same time.
        PFCSemaphore.setPermits(getPhotoworldConfiguration().getPfcThreads());

        // The XTCI service must already be pending in the manager. A module of another type fails
        // the cast, and a null result fails at the setDebug call below.
        CWMXTCIService xtci = (CWMXTCIService) m.getPendingModule(CWMXTCIService.ID);

        xtci.setDebug(mConfiguration.getCoreConfig().isDebug());

        // Registers this module with the application's service container. The handle is kept so
        // that destroy and reset can unregister it.
        mRef = Services.provide(AbsApplicationCewe.getInstance(mContext), this);
        mRef.start();

        AbsApplicationCewe app = AbsApplicationCewe.getInstance(mContext);
        // The hash-resource source is added only when no source with id "hr" exists yet, so
        // repeated creation does not add a second one.
        if (!app.getVFSPool().getDataSource("hr").isPresent()) {
            // The public Pictures folder plus the app's projects folder name. This differs from
            // the PHOTOWORLD_PROJECT_FOLDER default, which sits directly under the external
            // storage root.
            File externalProjectFolder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES),
                    AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder());

            app.getVFSPool().add(
                    new DataSourceHashResources(mContext.getApplicationContext(), app.getVFSPool(), externalProjectFolder)
            );
        }

        // Done last, so the application only receives the delegate once all defaults and
        // registrations above are in place.
        AbsApplicationCewe.setConfiguration(mContext, getConfigurationDelegate());
    }

    /**
     * Typed accessors over entries of the shared delegate. getDeclaredFields supplies each key's
     * default value, type and description, and getEntry looks entries up by those keys. Setters
     * that call silentCommit persist at once; the others only change the entry and leave
     * persisting to a later commit.
     */
    public static class CWCConfigPhotoworld extends AbsCWConfigAbstraction {
        /**
         * Used by getDeclaredFields for the cache folder and a string resource, and by
         * createCreatedAtFile for the install time.
         */
        private Context mContext;
        /**
         * Debug settings are held in a separate CWCCore built over the same delegate. isDebug and
         * setDebug forward to it.
         */
        private CWCCore mCoreConfig;

        public static final String CACHE_VERSION = "CACHE_VERSION";

        public static final String PHOTOWORLD_CACHE_FOLDER = "PHOTOWORLD_CACHE_FOLDER";
        public static final String PHOTOWORLD_PROJECT_FOLDER = "PHOTOWORLD_PROJECT_FOLDER";
        public static final String PHOTOWORLD_DEPRECATED_CEWE_PRJ_FOLDER = "PHOTOWORLD_DEPRECATED_CEWE_PRJ_FOLDER";
        public static final String DEVELOPMENT_MODE = "DEVELOPMENT_MODE";
        public static final String TRACKING_ENABLED = "TRACKING_ENABLED";
        public static final String PHOTOKINA_GREENBOX_URI = "PHOTOKINA_GREENBOX_URI";
        public static final String PHOTOKINA_GREENBOX_UNC = "PHOTOKINA_GREENBOX_UNC";
        public static final String PHOTOKINA_GREENBOX_USR = "PHOTOKINA_GREENBOX_USR";
        public static final String PHOTOKINA_GREENBOX_PWD = "PHOTOKINA_GREENBOX_PWD";
        public static final String CWCLOUD_URL = "CWCLOUD_URL";
        public static final String SHOW_DLG_SNAP_BORDER = "SHOW_DLG_SNAP_BORDER";
        public static final String ALWAYS_KEEP_VOUCHER = "ALWAYS_KEEP_VOUCHER";
        public static final String SPEN_JUST_SCREEN_RES = "SPEN_JUST_SCREEN_RES";
        public static final String VFS_SMB_POLL_INTERVAL = "VFS_SMB_POLL_INTERVAL";
        public static final String VFS_CWCLOUD_POLL_INTERVAL = "VFS_CWCLOUD_POLL_INTERVAL";
        public static final String PREMIUM_PHOTOS_MAT_ENABLED = "PHOTOS_MAT_ENABLED";
        public static final String MOBILE_CASES_ENABLED = "MOBILE_CASES_ENABLED";
        public static final String CALENDAR_OVERVIEW_ENABLED = "CALENDAR_OVERVIEW_ENABLED";
        public static final String OUTSIDE_TOOL_ROTATE = "OUTSIDE_TOOL_ROTATE";
        public static final String SRC_SMB = "SRC_SMB";
        public static final String SRC_DLNA = "SRC_DLNA";
        public static final String SRC_DROPBOX = "SRC_DROPBOX";
        public static final String SRC_VISCAM = "SRC_VISCAM";
        public static final String SRC_CEWEMYPHOTOS = "SRC_CEWEMYPHOTOS";
        public static final String SPEN_DRAW_TEXTAREA = "SPEN_DRAW_TEXTAREA";
        public static final String PAYMENT_TEMPLATE = "PAYMENT_TEMPLATE";
        public static final String DLP_SERVER = "DLP_SERVER";
        public static final String PPM_MCF_EXPORT_ENABLED = "PPM_MCF_EXPORT_ENABLED";
        public static final String MAIC_EVENTS_ENABLED = "MAIC_EVENTS_ENABLED";
        public static final String GOOGLE_PHOTOS_API_ENABLED = "GOOGLE_PHOTOS_API_ENABLED";
        public static final String GOOGLE_PHOTOS_NEW_SOURCE = "GOOGLE_PHOTOS_NEW_SOURCE";
        public static final String MAIC_DEBUG_INFOS_ENABLED = "MAIC_DEBUG_INFOS_ENABLED";
        public static final String REAL_WIDESCREEN_PHOTOS = "REAL_WIDESCREEN_PHOTOS";
        public static final String CMP_API_URL_OVERRIDE = "CMP_API_URL_OVERRIDE";
        public static final String ORDERINFO_ENABLED = "ORDERINFO_ENABLED";
        public static final String ORDER_STATUS_QUERY_ENABLED = "ORDER_STATUS_QUERY_ENABLED";
        public static final String CHEAT_CODE_PRICES_HIDDEN = "CHEAT_CODE_PRICES_HIDDEN";
        public static final String GLOBALLY_NEW_EDITOR = "GLOBALLY_NEW_EDITOR_ENABLED";
        public static final String REFINEMENT_ALL_FONTS_ENABLED = "REFINEMENT_ALL_FONTS_ENABLED";
        public static final String FORCE_PUSH_NOTIF_ENABLED = "FORCE_PUSH_NOTIF_ENABLED";
        public static final String PFC_NUM_THREADS = "PFC_NUM_THREADS";
        public static final String SHOW_DESIGN_IDS_ENABLED = "SHOW_DESIGN_IDS_ENABLED";



        public CWCConfigPhotoworld(Context context, CWConfigAbstraction del) {
            super(del);
            // Assigned before init() because getDeclaredFields reads mContext. Anything that calls
            // getDeclaredFields during init would otherwise hit a null Context.
            mContext = context;
            init();
            // Created after init, so getDeclaredFields must not touch mCoreConfig.
            mCoreConfig = new CWCCore(del);
        }

        /**
         * Only changes the entry and does not call silentCommit. Compare setSrcCeweMyPhotos or
         * setForcePush, which commit immediately.
         */
        public void setDevelopmentMode(boolean enabled) {
            getEntry(DEVELOPMENT_MODE).setBoolean(enabled);
        }

        public boolean isDevelopmentMode() {
            return getEntry(DEVELOPMENT_MODE).getBoolean();
        }

        public void setTrackingEnabled(boolean enabled) {
            getEntry(TRACKING_ENABLED).setBoolean(enabled);
        }

        public boolean getTrackingEnabled() {
            return getEntry(TRACKING_ENABLED).getBoolean();
        }

        public CWCCore getCoreConfig() {
            return mCoreConfig;
        }

        public boolean isDebug() {
            return this.mCoreConfig.isDebug();
        }

        public void setDebug(boolean enable) {
            this.mCoreConfig.setDebug(enable);
        }

        public void setAlwaysKeepVoucher(boolean on) {
            getEntry(ALWAYS_KEEP_VOUCHER).setBoolean(on);
        }

        public boolean isAlwaysKeepVoucher() {
            return getEntry(ALWAYS_KEEP_VOUCHER).getBoolean();
        }

        public boolean isSrcSMB() {
            return getEntry(SRC_SMB).getBoolean();
        }

        public boolean isSrcVisCam() {
            return getEntry(SRC_VISCAM).getBoolean();
        }

        public boolean isSrcDropBox() {
            return getEntry(SRC_DROPBOX).getBoolean();
        }

        public boolean isSrcDLNA() {
            return getEntry(SRC_DLNA).getBoolean();
        }

        public boolean isSrcCeweMyPhotos() {
            return getEntry(SRC_CEWEMYPHOTOS).getBoolean();
        }

        public boolean isRefinementFontTestEnabled() {
            return getEntry(REFINEMENT_ALL_FONTS_ENABLED).getBoolean();
        }

        public void setRefinementFontTestEnabled(boolean enableRefinementFontTest) {
            getEntry(REFINEMENT_ALL_FONTS_ENABLED).setBoolean(enableRefinementFontTest);
        }

        public void setSrcSMB(boolean on) {
            getEntry(SRC_SMB).setBoolean(on);
        }

        public void setSrcSSH(boolean on) {
            getEntry(SRC_VISCAM).setBoolean(on);
        }

        public void setSrcDropbox(boolean on) {
            getEntry(SRC_DROPBOX).setBoolean(on);
        }

        public void setSrcDLNA(boolean on) {
            getEntry(SRC_DLNA).setBoolean(on);
        }

        /**
         * Commits right after the write, so the new value is persisted even if nothing else
         * commits afterwards.
         */
        public void setSrcCeweMyPhotos(boolean on) {
            getEntry(SRC_CEWEMYPHOTOS).setBoolean(on);
            silentCommit();
        }

        public void setForcePush(boolean enabled) {
            getEntry(FORCE_PUSH_NOTIF_ENABLED).setBoolean(enabled);
            silentCommit();
        }

        /**
         * Passes false as the fallback to getBoolean, whereas the other boolean getters use the
         * no-argument form.
         */
        public boolean getForcePush() {
            return getEntry(FORCE_PUSH_NOTIF_ENABLED).getBoolean(false);
        }

        public String getDlpServer() {
            return getEntry(DLP_SERVER).getString();
        }

        /**
         * set the server for the download-portal. null is the live-server
         */
        public void setDlpServer(String s) {
            getEntry(DLP_SERVER).setString(s);
        }

        /**
         * The stored value is overwritten with true on every cwModuleCreate in the outer class.
         */
        public boolean isPPM2MCFExportEnabled() {
            return getEntry(PPM_MCF_EXPORT_ENABLED).getBoolean();
        }

        public void setPPM2MCFExportEnabled(boolean enabled) {
            getEntry(PPM_MCF_EXPORT_ENABLED).setBoolean(enabled);
            silentCommit();
        }

        public boolean isMAICEventsEnabled() {
            return getEntry(MAIC_EVENTS_ENABLED).getBoolean();
        }

        public void setMAICEventsEnabled(boolean enabled) {
            getEntry(MAIC_EVENTS_ENABLED).setBoolean(enabled);
            silentCommit();
        }

        public boolean isNewGoogleSourceEnabled() {
            return getEntry(GOOGLE_PHOTOS_NEW_SOURCE).getBoolean();
        }

        public void setNewGoogleSourceEnabled(boolean enabled) {
            getEntry(GOOGLE_PHOTOS_NEW_SOURCE).setBoolean(enabled);
            silentCommit();
        }

        public boolean isOutsideToolRotateEnabled() {
            return getEntry(OUTSIDE_TOOL_ROTATE).getBoolean();
        }

        /**
         * Resolves the configured folder, creates it if needed, writes a createdAt.txt record once
         * and tags the folder with .nomedia. Android's media scanner skips folders tagged that
         * way, so project images stay out of the gallery.
         */
        public File getProjectFolder() {
            // getDerivedValue supplies the path string. By default this is the external storage
            // root plus the app's projects folder name.
            File ret = new File(getEntry(PHOTOWORLD_PROJECT_FOLDER).getDerivedValue());
            if (!ret.exists())
                ret.mkdirs();
            // mkdirs can fail without throwing, so a second existence check turns that failure
            // into a RuntimeException instead of returning a missing folder.
            if (!ret.exists())
                throw new RuntimeException("the project folder does not exist and cannot be created: " + ret);

            // Runs on every call, but only writes when createdAt.txt does not exist yet.
            createCreatedAtFile(ret);

            // createNewFile simply returns false when .nomedia is already there. Only an
            // IOException is logged, and the folder is still returned.
            try {
                File nomedia = new File(ret, ".nomedia");
                nomedia.createNewFile();
            } catch (IOException e) {
                Log.e(getClass(), "Tagging project folder .nomedia failed", e);
            }

            return ret;
        }

        /**
         * Writes a one-time text record of when the folder was first seen. IOExceptions are logged
         * and not rethrown, so getProjectFolder carries on either way.
         */
        private void createCreatedAtFile(File ret) {
            try {
                // The listing is taken before createdAt.txt is created, so the record never lists
                // itself. On a fresh folder it also lacks the .nomedia that getProjectFolder
                // creates afterwards.
                String[] filesInFolder = ret.list();
                File createdAt = new File(ret, "createdAt.txt");

                // The existence check makes this write happen only once per folder. Deleting
                // createdAt.txt causes a new record to be written on the next getProjectFolder
                // call.
                if (!createdAt.exists()) {
                    createdAt.createNewFile();
                    try (FileOutputStream fileOutput = new FileOutputStream(createdAt);
                         OutputStreamWriter writer = new OutputStreamWriter(fileOutput)) {

                    // Local-time stamps without a zone, for example 2000-01-31T14:05:09, in the
                    // device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    writer.append("Folder created at: " + sdf.format(new Date()));
                    writer.append("\r\n");
                    // getAppFirstInstallTime is read as epoch milliseconds and formatted the same
                    // way as the folder time.
                    writer.append("App installed at: " + sdf.format(new Date(CWMCustomization.getAppFirstInstallTime(mContext))));
                    writer.append("\r\n");
                    writer.append("\r\n");
                    writer.append("List of files in folder (non-recursive):");
                    // Each entry from the earlier listing goes on its own CRLF-separated line,
                    // with names only and no subfolder contents.
                    for (String f : filesInFolder) {
                        writer.append("\r\n");
                        writer.append(f);
                    }

                    writer.close();
                    fileOutput.flush();
                    fileOutput.close();
                    }
                }
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("Could not create createdAt file!", e);
            }
        }

        /**
         * Resolves the configured cache path, creates it if it is missing and throws if it still
         * cannot be created. cwModuleCreate relies on this before wiping the folder.
         */
        public File getCacheDir() {
            String cacheFolderPath = getEntry(PHOTOWORLD_CACHE_FOLDER).getDerivedValue();
            File ret = new File(cacheFolderPath);

            if (!ret.exists())
                ret.mkdirs();

            if (!ret.exists())
                throw new RuntimeException("the cache folder does not exist and cannot be created: " + ret);


            return ret;
        }

        /**
         * Supplies the PHOTOWORLD_CACHE_FOLDER default, so this runs whenever the fields are
         * declared. A null external cache dir makes that declaration throw.
         */
        private File getDefaultCacheFolder() {
            File externalFilesDir = mContext.getExternalCacheDir();
            if (externalFilesDir == null) {
                throw new RuntimeException("externalCacheDir is gone - delete while running?");
            }

            // Tries to create the external cache folder. The existence check after it decides
            // whether the fallback is needed.
            if (!externalFilesDir.exists()) {
                externalFilesDir.mkdirs();
            }
            // If the external folder still does not exist, the internal cache dir of the Context
            // is used instead.
            if (!externalFilesDir.exists()) {
                org.slf4j.LoggerFactory.getLogger(getClass()).warn("a-oh: my cache folder {} is not accessible", externalFilesDir);
                // fall back to the internal cache folder
                externalFilesDir = mContext.getCacheDir();
                if (!externalFilesDir.exists()) {
                    externalFilesDir.mkdirs();
                }
                // The fallback is returned even when it does not exist; only an error is logged.
                // getCacheDir later throws if the configured path cannot be created.
                if (!externalFilesDir.exists()) {
                    org.slf4j.LoggerFactory.getLogger(getClass()).error("a-oh2: my cache fallback-folder {} is also not accessible", externalFilesDir);
                }
            }
            return externalFilesDir;
        }

        /**
         * Returns the derived discovery URL string as configured; no URL parsing or validation
         * happens here.
         */
        public String getCWCloudUrl() {
            return getEntry(CWCLOUD_URL).getDerivedValue();
        }

        public boolean isSPENJustScreenResolution() {
            return getEntry(SPEN_JUST_SCREEN_RES).getBoolean();
        }

        public void setSPENJustScreenResolution(boolean enabled) {
            getEntry(SPEN_JUST_SCREEN_RES).setBoolean(enabled);
        }

        public boolean isSPENDrawTextArea() {
            return getEntry(SPEN_DRAW_TEXTAREA).getBoolean();
        }

        public void setSPENDrawTextArea(boolean enabled) {
            getEntry(SPEN_DRAW_TEXTAREA).setBoolean(enabled);
        }

        public String getPaymentTemplate() {
            return getEntry(PAYMENT_TEMPLATE).getDerivedValue();
        }

        /**
         * @return the overridden cmp server url or null if none is set
         */
        public String getCmpApiUrlOverride() {
            // Blank values, including the stored default "", are reported as null.
            String url = getEntry(CMP_API_URL_OVERRIDE).getString();
            return UtilText.isBlank(url) ? null : url;
        }

        public int getPfcThreads() {
            return getEntry(PFC_NUM_THREADS).getInteger();
        }

        public void setPfcThreads(int threads) {
            getEntry(PFC_NUM_THREADS).setInteger(threads);
        }

        /**
         * Null is stored as "". For example, setCmpApiUrlOverride(null) stores "", and
         * getCmpApiUrlOverride then returns null again.
         */
        public void setCmpApiUrlOverride(String url) {
            String value = url == null ? "" : url;
            getEntry(CMP_API_URL_OVERRIDE).setString(value);
        }

        public boolean getOrderinfoEnabled() {
            return getEntry(ORDERINFO_ENABLED).getBoolean();
        }

        public void setOrderinfoEnabled(boolean enabled) {
            getEntry(ORDERINFO_ENABLED).setBoolean(enabled);
        }

        /**
         * Uses a string literal key that has no constant. The key has to match the one declared in
         * getDeclaredFields exactly.
         */
        public boolean getAPM2019Enabled() {
            return getEntry("APM2019_ENABLED").getBoolean();
        }

        public void setAPM2019Enabled(boolean enabled) {
            getEntry("APM2019_ENABLED").setBoolean(enabled);
        }

        public boolean arePricesHidden() {
            return getEntry(CHEAT_CODE_PRICES_HIDDEN).getBoolean();
        }

        public void setPricesHidden(boolean hidden) {
            getEntry(CHEAT_CODE_PRICES_HIDDEN).setBoolean(hidden);
            silentCommit();
        }

        public boolean isOrderStatusQueryEnabled() {
            return getEntry(ORDER_STATUS_QUERY_ENABLED).getBoolean();
        }

        public void setOrderStatusQueryEnabled(boolean enabled) {
            getEntry(ORDER_STATUS_QUERY_ENABLED).setBoolean(enabled);
            silentCommit();
        }

        public boolean isPremiumPhotosMatEnabled() {
            return getEntry(PREMIUM_PHOTOS_MAT_ENABLED).getBoolean();
        }

        public void setPremiumPhotosMatEnabled(boolean enabled) {
            getEntry(PREMIUM_PHOTOS_MAT_ENABLED).setBoolean(enabled);
            silentCommit();
        }


        /**
         * Each Field holds a key, a default written as a string (or null), a value type and a
         * description. The defaults are computed on every call, so this depends on mContext and on
         * the app specifics being available. DEVELOPMENT_MODE defaults to true only when the build
         * type equals exactly "debug"; for example "release" gives false.
         */
        @Override
        protected Field[] getDeclaredFields() {
            return new Field[]{
                    /* the directory where photoworld places its cache files */
                    new Field(PHOTOWORLD_CACHE_FOLDER, getDefaultCacheFolder().getAbsolutePath(), File.class, "The directory where photoworld places its cache files."),

                    /* this value indicates the version of the cache. this will get incremented, if "incompatible" things are persisted in cache */
                    new Field(CACHE_VERSION, "0", int.class, "The version of the cache. This may change from version to version and is discarded if it does not match."),

                    /* where are the resulting projects persisted */
                    new Field(PHOTOWORLD_PROJECT_FOLDER, new File(Environment.getExternalStorageDirectory(), AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder()).getAbsolutePath(), File.class,
                            "The directory where  projects of books, postcards, calendars etc. are saved."),

                    /* deprecated where the projects were persisted in previous versions */
                    new Field(PHOTOWORLD_DEPRECATED_CEWE_PRJ_FOLDER, new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.pm_sdcard_projectsfoldername)).getAbsolutePath(), File.class, "The directory where  projects of books, postcards, calendars etc. were saved in previous photowelt versions."),

					/* development mode enables development tools in the side menu */
                    new Field(DEVELOPMENT_MODE, (AppLibSpecificsFactory.getAppSpecifics().getBuildType()).equals("debug") ? "true" : "false", boolean.class, "If true provides various development Tools for configuring and testing purposes in Sidemenu"),

                    /* Controls whether user data is tracked */
                    new Field(TRACKING_ENABLED, "true", boolean.class, "Boolean which specifies if user data is tracked or not"),

                    /* the default cewe cloud default discovery url */
                    new Field(CWCLOUD_URL, "https://discovery.example/discovery/discover", String.class, "Defines the discovery URL for the cewe myphotos cloud"),

                    /* whether to show a dialog when snapping to borders */
                    new Field(SHOW_DLG_SNAP_BORDER, "true", boolean.class, "Boolean whether to show dialog why snapping to borders"),

                    /* really keep voucher */
                    new Field(ALWAYS_KEEP_VOUCHER, "false", boolean.class, "Boolean whether the voucher will get resetted or not."),

					/* The SPEN integration will produce only images of screen size */
                    new Field(SPEN_JUST_SCREEN_RES, "false", boolean.class, "If set to true, the SPEN integration will produce just image size graphics. This improves performance and memory consumption a lot but degrades quality."),

                    /* update frequency for the SMB vfs sources */
                    new Field(VFS_SMB_POLL_INTERVAL, "5", int.class, "The amount time in seconds between successive polls for the SMB vfs."),
					
					/* update frequency for the cewe cloud vfs sources */
                    new Field(VFS_CWCLOUD_POLL_INTERVAL, "30", int.class, "The amount time in seconds between successive polls for the cwcloud vfs."),
					
					/* testing whether the outside tool for rotation is usable */
                    new Field(OUTSIDE_TOOL_ROTATE, "true", boolean.class, "Enables the outside tool for rotation."),
                    /* testing whether smb sourceprovider is active */
                    new Field(SRC_SMB, "true", boolean.class, "Enables source SMB."),
                    /* testing whether DLNA sourceprovider is active */
                    new Field(SRC_DLNA, "false", boolean.class, "Enables source DLNA."),
                    /* testing whether Dropbox sourceprovider is active */
                    new Field(SRC_DROPBOX, "true", boolean.class, "Enables source DropBox."),
                    /* testing whether visioniety camera sourceprovider is active */
                    new Field(SRC_VISCAM, "false", boolean.class, "Enables source visioniety camera."),
                    /* testing whether cewe myphotos sourceprovider is active */
                    new Field(SRC_CEWEMYPHOTOS, "false", boolean.class, "Enables source CeweMyPhotos."),
                    /* whether drawing in text areas with the SPen is active */
                    new Field(SPEN_DRAW_TEXTAREA, "true", boolean.class, "Enables \"draw\" in Text Areas with SPen."),
                    /* the payment template to test different payment forms */
                    new Field(PAYMENT_TEMPLATE, "torviria_default", String.class, "To test different payment forms, use a different template, e.g.: cewe_default_test"),
                    /* the server for the download-portal */
                    new Field(DLP_SERVER, null, String.class, "set the server for the download-portal. null is the live-server"),
                    /* enables MCF Export in ProjectDetailsView */
                    new Field(PPM_MCF_EXPORT_ENABLED, "true", boolean.class, "Enables MCF Export in ProjectDetailsView"),

                    new Field(MAIC_EVENTS_ENABLED, "true", boolean.class, "Enables MAIC Events"),

					/* new google photos source */
                    new Field(GOOGLE_PHOTOS_NEW_SOURCE, "false", boolean.class, "Enabled new Google Photos Source"),

					/* sets a specific fixed cmp server */
                    new Field(CMP_API_URL_OVERRIDE, "", String.class, "sets a specific fixed cmp server"),
                    new Field(ORDERINFO_ENABLED, "false", boolean.class, "Enables the orderinfo screen"),
                    new Field("APM2019_ENABLED", "true", boolean.class, "Enables the discount type W"),
                    new Field(CHEAT_CODE_PRICES_HIDDEN, "false", boolean.class, "Hides prices"),
                    new Field(ORDER_STATUS_QUERY_ENABLED, "false", boolean.class, "Show order status query in sidemenu"),
                    new Field(PREMIUM_PHOTOS_MAT_ENABLED, "false", boolean.class, "Enable mat premium photos"),
                    new Field(MOBILE_CASES_ENABLED, "true", boolean.class, "Show DeinDesign mobilecases on startscreen"),
                    new Field(CALENDAR_OVERVIEW_ENABLED, "false", boolean.class, "Show Calendar overview instead of editor after assistent"),
                    new Field(GLOBALLY_NEW_EDITOR, "false", boolean.class, "Use new editor for all products"),
                    new Field(REFINEMENT_ALL_FONTS_ENABLED, "false", boolean.class, "Allow to set the font for refinements to any type and size"),
                    new Field(FORCE_PUSH_NOTIF_ENABLED, "false", boolean.class, "Whether push is forced or not"),
                    new Field(PFC_NUM_THREADS, "4", Integer.class, "Number of PFC threads"),
                    new Field(SHOW_DESIGN_IDS_ENABLED, "false", boolean.class, "Show designs ids in style selection")
            };
        }

        /**
         * Fixed name this configuration abstraction reports about itself.
         */
        @Override
        public String getAbstractionName() {
            return "basicConfig";
        }

        public boolean isMobileCasesEnabled() {
            return getEntry(MOBILE_CASES_ENABLED).getBoolean();
        }

        public void setMobileCasesEnabled(boolean enabled) {
            getEntry(MOBILE_CASES_ENABLED).setBoolean(enabled);
            silentCommit();
        }

        public boolean isCalendarOverviewEnabled() {
            return getEntry(CALENDAR_OVERVIEW_ENABLED).getBoolean();
        }

        public void setCalendarOverviewEnabled(boolean enabled) {
            getEntry(CALENDAR_OVERVIEW_ENABLED).setBoolean(enabled);
            silentCommit();
        }

        public boolean isNewEditorActive() {
            return getEntry(GLOBALLY_NEW_EDITOR).getBoolean();
        }

        public void setNewEditorActive(boolean isNewEditorActive) {
            getEntry(GLOBALLY_NEW_EDITOR).setBoolean(isNewEditorActive);
            silentCommit();
        }

        /**
         * Single point the committing setters go through. It just calls commit, and unlike the
         * outer addTagIfAbsent it declares no IOException handling.
         */
        private void silentCommit() {
            commit();
        }

        public boolean showDesignIds() {
            return getEntry(SHOW_DESIGN_IDS_ENABLED).getBoolean();
        }

        public void setShowDesignIds(boolean enabled) {
            getEntry(SHOW_DESIGN_IDS_ENABLED).setBoolean(enabled);
            silentCommit();
        }
    }


    /**
     * Keeps a comma-separated tag list in an arbitrary delegate entry and appends value only if it
     * is missing. For example, with "a,b" stored, adding "c" stores "a,b,c" and returns true,
     * while adding "b" returns false without committing. A value containing a comma is read back
     * as two separate tags.
     */
    public boolean addTagIfAbsent(String tag, String value) {
        IEntry entry = getConfigDelegate().getEntry(tag);
        // The read-check-write sequence is done while holding the delegate's lock. This keeps two
        // concurrent callers from both seeing the tag as absent and both appending it.
        synchronized (getConfigDelegate()) {
            // A null entry value is treated as "".
            String s = Arrays.firstNonNull(entry.getValue(), "");
            // The empty case is handled separately because "".split(",") returns one empty string,
            // which would otherwise count as an existing blank tag.
            String[] savedTags = s.isEmpty() ? new String[0] : s.split(",");


            if (Arrays.contains(savedTags, value)) {
                return false;
            }
            // Arrays.cow hands a list view to the lambda, which appends value at the end, and
            // returns the resulting array.
            savedTags = Arrays.cow(savedTags, list -> list.add(value));

            // Joins the tags back with commas, so the order in which they were inserted is kept.
            entry.setValue(UtilText.join(savedTags, ','));
        }
        // Committed outside the lock. An IOException is only printed, and the method still returns
        // true although the new tag may not have been persisted.
        try {
            commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;

    }


    /**
     * Runs the superclass teardown first, then unregisters the service handle taken in
     * cwModuleCreate.
     */
    @Override
    protected void cwModuleDestroy(CWModuleManager owner) {
        super.cwModuleDestroy(owner);
        mRef.remove();
    }

    /**
     * Also unregisters the service handle after the superclass reset.
     */
    @Override
    public void reset(CWModuleManager owner) {
        super.reset(owner);
        mRef.remove();

    }


    /**
     * register all effects
     */
    private void registerEffects() {
        // Effects.registerAll is wrapped so that any Throwable, including errors from native code,
        // is logged instead of aborting module creation. The three image filters below are
        // registered either way.
        try {
            Effects.registerAll();
        } catch (Throwable e) {
            org.slf4j.LoggerFactory.getLogger(getClass().getSimpleName()).error("Fix me for skia", e);

        }
        ImageFilterFactory.register(PerfectlyClearDefault.class);
        ImageFilterFactory.register(PerfectlyClearFixDark.class);
        ImageFilterFactory.register(PerfectlyClearFixTint.class);

    }


    /**
     * Makes the colour-stroke border type available through BorderFactory.
     */
    private void registerBorders() {
        BorderFactory.register(BorderColorStroke.class);
    }


    /**
     * Returns null until cwModuleCreate has run.
     */
    public CWCConfigPhotoworld getPhotoworldConfiguration() {
        return mConfiguration;
    }

    /**
     * Warms the reflection cache on a GCD background task, so the first XML serialization of these
     * XTCI request and response models does not pay for the annotation scan.
     */
    private void preloadXMLModels() {
        GCD.submit("prefetch reflection data", new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Installs a fresh cache backed by an annotation scan provider. The scans that
                // follow go through ReflectionCache.getInstance().
                ReflectionCache.getNewInstance(new AnnotationScanProvider());
                // Six model classes are scanned: the request and response types for ordering
                // details, hello and session.
                ReflectionCache.getInstance().scan(OrderingDetailsRequest.class);
                ReflectionCache.getInstance().scan(OrderingDetailsResponse.class);
                ReflectionCache.getInstance().scan(HelloRequest.class);
                ReflectionCache.getInstance().scan(HelloRequestResponse.class);
                ReflectionCache.getInstance().scan(SessionRequest.class);
                ReflectionCache.getInstance().scan(SessionResponse.class);
                return null;
            }

        });
    }

}
