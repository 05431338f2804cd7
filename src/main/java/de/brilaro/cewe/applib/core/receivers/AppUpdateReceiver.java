/*
 * Runs one-time maintenance tasks when the app's own package is updated. onReceive ignores every
 * broadcast except MY_PACKAGE_REPLACED, and for that one only checks and logs whether the
 * application class is one of those in sMigratingApps. runUpdates chains three clean-ups: the
 * cart, the data source and image caches, and downloadable resources. Each clean-up goes through
 * runOnce, which uses a marker file in the app's files directory to remember that the task already
 * ran.
 */
package de.brilaro.cewe.applib.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.dlc.UtilDependencies;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.image_cache.ImageCache;

import java.io.File;
import java.io.IOException;

import std.datasource.VFS;
import std.datasource.implementations.DataSourceCache;

/**
 * Reacts to the MY_PACKAGE_REPLACED broadcast of the own package.
 * <p>
 * Do not forget to register in your own AndroidManifest!
 */
public class AppUpdateReceiver extends BroadcastReceiver {

    /**
     * Fully qualified application class names; a name whose class cannot be loaded simply never
     * matches.
     */
    protected static final String[] sMigratingApps = {
            "de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt",
            "de.brilaro.cardiety.ApplicationCardiety",
            "de.brilaro.cewe.cewepure.ApplicationCewePure"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            return;
        }

        //otherwise the app has been updated!
        Log.d(getClass(), "Received MY_PACKAGE_REPLACED");

        // A non-migrating app only gets a log line; neither branch starts any of the clean-ups
        // here.
        if (!isMigratingApp(context)) {
            Log.d(getClass(), "Not a migrating app. Exiting");
        }
    }

    public static void runUpdates(Context context) {
        clearCartAsNeeded(context);
        clearCacheAsNeeded(context);
        clearDownloadableResourcesAsNeeded(context);
    }

    /**
     * Returns false without doing anything if the marker file named keyId exists. Otherwise it
     * hands the job to Forked.forkRunIgnoreInterrupt and returns true at once, before the job has
     * finished. The marker is created only after job.run returns, so a job that throws leaves no
     * marker and runs again on the next call. Giving a task a new key makes it run once more on
     * every install.
     */
    static boolean runOnce(Context context, String keyId, final Forked.Job job) {
        final File checkFile = new File(context.getFilesDir(), keyId);
        if (checkFile.exists()) {
            return false;
        } else {
            Forked.forkRunIgnoreInterrupt(() -> {
                job.run();

                try {
                    checkFile.createNewFile();
                } catch (IOException e) {
                    Log.e(AppUpdateReceiver.class, e);
                }

            });

            return true;
        }
    }

    /**
     * Empty the cache if not already done once.
     */
    protected static void clearCacheAsNeeded(Context context) {
        // Purging with 0 is meant to drop everything from the image cache, alongside the cleared
        // VFS data source cache.
        runOnce(context, "clear_cache.fixCachedImageSize", () -> {
            Log.d(AppUpdateReceiver.class, "Clearing cache");
            DataSourceCache.clear(VFS.getCache());
            ImageCache.purge(0);
        });
    }

    protected static void clearCartAsNeeded(Context context) {
        runOnce(context, "cart_cleared.newspinelogo", () -> {
            Log.d(AppUpdateReceiver.class, "Clearing cart");
            CWMCart mCart = AbsApplicationCewe.getMCart(context);
            mCart.clear();
            // The commit after clear is what persists the emptied cart.
            mCart.commit();
        });
    }

    protected static void clearDownloadableResourcesAsNeeded(Context context) {
        runOnce(context, "reset_downloadable_res.usableByAssistant", () -> {
            Log.d(AppUpdateReceiver.class, "Clearing layouts, designs...");
            UtilDependencies.clearDownloadableResources(context);
        });
    }

    protected boolean isMigratingApp(Context context) {
        Class appClass = context.getApplicationContext().getClass();
        for (String migratingApp : sMigratingApps) {
            if (isClass(appClass, migratingApp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when aClass is the named class or a subclass of it, so an application that extends a
     * migrating app also counts.
     */
    protected boolean isClass(Class aClass, String clazz) {
        try {
            return Class.forName(clazz).isAssignableFrom(aClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
