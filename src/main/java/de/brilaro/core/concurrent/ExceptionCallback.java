package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

import java.util.concurrent.CancellationException;

/**
 * Only reports failures: logs every failure that is neither a cancellation nor an interruption.
 */
public class ExceptionCallback implements FutureCallback<Object> {
    @Override
    public void onSuccess(Object result) {
        // the result is of no interest here
    }

    @Override
    public void onFailure(Throwable t) {
        if (t instanceof CancellationException || Interrupt.traceContainsInterrupt(t)) {
            return;
        }
        Log.e(ExceptionCallback.class, "future failed", t);
    }
}
