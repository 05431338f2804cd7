/*
 * Activity that opens for a cheat-code link, covers its screen with a waiting dialog and lets
 * AppLinkCheatHandler process the intent. The handler calls back into getUserDecision for a
 * confirm dialog and ends in handleSuccess or handleError. Both of these signal mFinished, which
 * releases the waiting dialog, and then close the task.
 */
package de.brilaro.cewe.applib.core.cheats;

import android.app.Activity;
import android.os.Bundle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fängt App-Link-Intents ab.
 * Ruft dann Cheats auf, die in entsprechenden Handlern gekapselt sind.
 */
public class ActivityAppLinkCheat extends Activity{

    private static Logger sLogger = LoggerFactory.getLogger(ActivityAppLinkCheat.class);
    /**
     * Signalled once the handler has finished, whether it succeeded or not; the waiting dialog's
     * runnable waits on it.
     */
    private SimpleCondition mFinished;
    private AppLinkCheatHandler mCheatHandler;

    public ActivityAppLinkCheat() {
        mFinished = new SimpleCondition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mCheatHandler == null) {
            mCheatHandler = new AppLinkCheatHandler();
        }

        // The waiting dialog stays until teardown signals mFinished, and awaitUninterruptibly
        // keeps interrupts from ending the wait early.
        WaitingDialog.forRunnable(this, false, null, () -> {
            mFinished.awaitUninterruptibly();
        });

        mCheatHandler.handleIntent(
                getApplicationContext(),
                getIntent(),
                (data) -> getUserDecision(data),
                (reason, error) -> handleError(reason, error),
                () -> handleSuccess()
        );
    }


    /**
     * Nichts zu tun. Einfach Activity beenden und gut ist.
     */
    private synchronized void handleSuccess() {
        sLogger.debug("success");
        teardown();
    }

    private void teardown() {
        // Signal first so the waiting dialog's runnable returns before the task is finished and
        // removed.
        mFinished.signal();
        finishAndRemoveTask();
    }


    /**
     * Protokolliert den Fehler und beendet die Activity.
     */
    private synchronized void handleError(AppLinkCheatHandler.FailureReason reason, Throwable error) {

        sLogger.error("{} {}", reason, error);

        teardown();
    }

    /**
     * Called from the handler's forked work: it hands building the dialog to main.runNow and then
     * blocks on the future until a button sets it.
     */
    private synchronized AppLinkCheatHandler.UserDecision getUserDecision(AppLinkCheatHandler.CheatCodeLinkDTO data) {

        final SettableFuture<AppLinkCheatHandler.UserDecision> future = SettableFuture.create();

        main.runNow(() -> {

            // The dialog is not cancelable, so only OK or Cancel completes the future.
            Dlg.buildMessage(this)
                    .setMessage(data.getTitleResource())
                    .addButtonOk((dialog) -> {
                        dialog.dismiss();
                        future.set(AppLinkCheatHandler.UserDecision.CONFIRMED);
                    })
                    .addButtonCancel((dialog) -> {
                        dialog.dismiss();
                        future.set(AppLinkCheatHandler.UserDecision.CANCELED);
                    })
                    .setCancelable(false)
                    .create().show();

        });

        try {
            return future.get();
        } catch (InterruptedException e) {
            // An interrupt keeps the thread's interrupt flag set and counts as a cancel, as does a
            // failed future.
            Thread.currentThread().interrupt();
            return AppLinkCheatHandler.UserDecision.CANCELED;
        } catch (ExecutionException e) {
            sLogger.error("failed to get decision from user", e);
            return AppLinkCheatHandler.UserDecision.CANCELED;
        }
    }
}
