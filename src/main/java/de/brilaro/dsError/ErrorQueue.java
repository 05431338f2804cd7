/*
 * Retries work after errors while letting concurrent failures share one error dialog. The first
 * failing caller creates a Queue and posts the dialog to the main thread. Every caller that fails
 * before the choice is made waits on the same Queue, then either retries or rethrows. The dialog
 * callbacks record the choice, clear the shared Queue so the next error opens a new dialog, and
 * wake all the waiters.
 */
package de.brilaro.dsError;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.Interrupt;

public class ErrorQueue {

    private static class Queue {
        boolean userChoiceMade = false;
        boolean doContinue = false;
    }

    private Queue mQueue = null;

    public ErrorQueue() { }

    /**
     * Loops until f returns. Each failure goes to Interrupt.rethrow first, then waits for the
     * user's choice, and f is repeated when the user continues.
     */
    public <T> T call(Context context, Function<T> f) throws Throwable {
        while (true) {
            try {
                return f.run();
            } catch (Throwable err) {
                Interrupt.rethrow(err);
                handleErrorOrThrow(context, err);
            }
        }
    }

    public void run(Context context, Block f) throws Throwable {
        call(context, () -> {
            f.run();
            return null;
        });
    }

    public synchronized void handleErrorOrThrow(Context context, Throwable err) throws Throwable {
        if (mQueue == null) {
            mQueue = new Queue();
            main.runLater(() -> Dlg.fixShowError(context,
                                                 true,
                                                 err,
                                                 () -> setContinue(true),
                                                 () -> setContinue(false)
            ));
        }
        // Passes the Queue object rather than reading mQueue again, because setContinue nulls the
        // field before the waiters wake. wait() releases this monitor, so other failing threads
        // can join the same Queue meanwhile.
        boolean cont = doContinue(mQueue);
        if (!cont) {
            throw err;
        }
    }

    private synchronized void setContinue(boolean doContinue) {
        mQueue.doContinue = doContinue;
        mQueue.userChoiceMade = true;
        mQueue = null;
        notifyAll();
    }

    private synchronized boolean doContinue(Queue queue) throws InterruptedException {
        while (!queue.userChoiceMade) {
            wait();
        }
        return queue.doContinue;
    }

    public interface Block {

        void run() throws Exception;
    }

    public interface Function<T> {

        T run() throws Exception;
    }

}
