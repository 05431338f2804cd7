/*
 * Runs the Google Photos login and metadata collection on at most one background thread at a time,
 * using static state shared by all callers. A call starts nothing while a collection thread is
 * alive, or after a collection has finished without error. Otherwise, before the first run or
 * after a failed run, it starts a thread that runs doCollect. The caller then waits either until
 * the login step ends, through a per-call condition, or until the whole collection ends, in which
 * case any stored error is rethrown.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import android.content.Context;

import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

/**
 * A statemachine of only one running instance
 */
public class GooglePhotosCollector
{
    static Thread sRunningInstance;
    static Throwable sError;
    static SimpleCondition sFinished = new SimpleCondition();

    /** Asynchronously updates the metadata of google photos.
     *
     * @param waitBeforeReturn true, if this method should wait until the update is finished
     */
    protected static void collectGooglePhotosData(Context context, final GooglePhotosMigration migration, boolean waitBeforeReturn)
            throws Exception
    {
        final SimpleCondition prepared = new SimpleCondition();
        boolean doStart = false;
        synchronized (sFinished)
        {
            // A new thread is considered only after a failure or while no run has signaled
            // completion. A live thread is reused, so concurrent callers never start a second
            // collection.
            if (sError != null || !sFinished.isSignaled()) {
                if (sRunningInstance == null || !sRunningInstance.isAlive()) {
                    sError = null;
                    sRunningInstance = new Thread(() -> {
                        try {
                            doCollect(context, migration, prepared);
                        } catch (Exception e) {
                            Log.e(GooglePhotosCollector.class, e);
                            sError = e;
                        }
                        finally {
                            // The thread clears the running reference and signals completion under
                            // the same monitor that callers check. It does this on success and on
                            // failure alike, so callers waiting for completion are always
                            // released.
                            synchronized (sFinished) {
                                sRunningInstance = null;
                                sFinished.signal();
                            }
                        }
                    });
                    sRunningInstance.start();
                    doStart = true;
                }
            }

            if (!waitBeforeReturn) {
                if (doStart) {
                    // prepared is signaled in doCollect's finally block as soon as doLogins ends,
                    // even when doLogins throws, so this wait returns before metadata gathering
                    // starts.
                    prepared.await();
                }
            } else {
                sFinished.await();
                if (sError != null) {
                    // Before the stored error is rethrown, the condition is replaced by an
                    // unsignaled one.
                    sFinished = new SimpleCondition();
                    throw new Exception(sError);
                }
            }
        }
    }

    protected static void doCollect(Context context, GooglePhotosMigration migration, SimpleCondition prepared) throws Exception
    {
        try {
            GooglePhotosMigrationUI.doLogins(context, migration);
        } finally {
            if (prepared != null) {
                prepared.signal();
            }
        }
        //update metadata
        migration.prepareGooglePhotos();
    }
}
