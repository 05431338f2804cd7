/*
 * Runs work that may fail and asks the user, through an error dialog on the main thread, whether
 * to retry. Every handleErrors overload funnels into the four-argument form, and the shorter ones
 * set canContinue to true. The OrInterrupt variants turn any final failure into an
 * InterruptedException. isInterrupt classifies errors that come from interruption or cancellation.
 */
package de.brilaro.dsError;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;

import std.Err;
import std.Lang;
import std.concurrent.AsyncErr;

public class UtilDSError {

    /**
     * Matches err through Lang.matchTrace against an interrupted or ignored AsyncErr,
     * InterruptedException, CancellationException or RejectedExecutionException. Any of these
     * gives true, and anything else falls to the unmatched case, which returns false.
     */
    public static boolean isInterrupt(Err err) {
        return Lang.matchTrace(err,
                          Lang.unmatched(o -> false),
                          Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, err1 -> true),
                          Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, err1 -> true),
                          Lang.is(InterruptedException.class, e -> true),
                          Lang.is(CancellationException.class, e -> true),
                          Lang.is(RejectedExecutionException.class, e -> true)
        );
    }

    public static <E extends Throwable> void handleErrors(Context context, Interrupt.ExceptionalRunnable<E> runnable) throws E,
            InterruptedException {
        // Wraps the runnable as a callable that returns null, so all the overloads share one retry
        // loop.
        handleErrors(context, true, (Interrupt.ExceptionalCallable<Void, E>) () -> {
            runnable.run();
            return null;
        });
    }

    public static <E extends Throwable> void handleErrors(Context context,
                                                         boolean skipAvailable,
                                                         Interrupt.ExceptionalRunnable<E> runnable
    ) throws E, InterruptedException {
        handleErrors(context, skipAvailable, (Interrupt.ExceptionalCallable<Void, E>) () -> {
            runnable.run();
            return null;
        });
    }

    public static <T, E extends Throwable> T handleErrors(Context context, Interrupt.ExceptionalCallable<T, E> callable) throws E,
            InterruptedException {
        return handleErrors(context, true, callable);
    }

    /**
     * Runs the callable and, on failure, shows an error dialog and retries until it succeeds,
     * the user declines the retry or an interrupt occurs.
     */
    public static <T, E extends Throwable> T handleErrors(
            Context context,
            boolean canContinue,
            Interrupt.ExceptionalCallable<T,
                    E> callable)
            throws E, InterruptedException {
        // Each failed attempt gets a fresh ConditionalBoolean, so a choice made in an earlier
        // dialog cannot affect the next one.
        while (true) {
            try {
                return callable.call();
            } catch (Throwable throwable) {
                Interrupt.rethrow(throwable);
                ConditionalBoolean cb = new ConditionalBoolean();
                main.runNow(() -> Dlg.fixShowError(context, canContinue, throwable, () -> cb.set(true), () -> {
                    // Sets false only if continue has not already signaled, so a later dismiss
                    // cannot override a retry choice.
                    if (!cb.isSignaled()) {
                        cb.set(false);
                    }
                }));
                // A false value means the user declined. The original throwable is then logged and
                // rethrown unchanged, cast to E.
                if (!cb.get()) {
                    Log.e(UtilDSError.class, "User denied retry", throwable);
                    throw (E) throwable;
                }
            }

        }
    }

    public static <E extends Throwable> void handleErrorsOrInterrupt(Context context, Interrupt.ExceptionalRunnable<E> runnable) throws
            InterruptedException {
        // Any failure, including a declined retry, becomes a new InterruptedException without the
        // original throwable as its cause.
        try {
            handleErrors(context, runnable);
        } catch (Throwable throwable) {
            throw new InterruptedException();
        }
    }

    public static <T, E extends Throwable> T handleErrorsOrInterrupt(Context context, Interrupt.ExceptionalCallable<T,
            E> callable) throws InterruptedException {
        try {
            return handleErrors(context, callable);
        } catch (Throwable throwable) {
            throw new InterruptedException();
        }
    }

    /**
     * Adapts a standard Callable to the retry loop, with skipAvailable passed on as canContinue.
     */
    public static <T> T handle(Context context, final boolean skipAvailable, final Callable<T> callable) throws Throwable {
        return handleErrors(context, skipAvailable, new Interrupt.ExceptionalCallable<T, Exception>() {
            @Override
            public T call() throws Exception {
                return callable.call();
            }
        });
    }
}
