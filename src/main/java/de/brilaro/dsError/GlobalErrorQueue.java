/*
 * Holds one process-wide ErrorQueue behind static methods, so failures from any caller share the
 * same error dialog and the same choice.
 */
package de.brilaro.dsError;

import android.content.Context;

import de.brilaro.core.log.Log;

public class GlobalErrorQueue {

    private static ErrorQueue sQueue = new ErrorQueue();

    public static <T> T call(Context context, ErrorQueue.Function<T> f) throws Throwable {
        return sQueue.call(context, f);
    }

    public static void run(Context context, ErrorQueue.Block f) throws Throwable {
        sQueue.run(context, f);
    }

    /**
     * Works like run, but an error the user declines is logged instead of thrown.
     */
    public static void runLogError(Context context, ErrorQueue.Block f) {
        try {
            run(context, f);
        } catch (Throwable e) {
            Log.e(GlobalErrorQueue.class, e);
        }
    }

    public static void handleErrorOrThrow(Context context, Throwable err) throws Throwable {
        sQueue.handleErrorOrThrow(context, err);
    }

}
