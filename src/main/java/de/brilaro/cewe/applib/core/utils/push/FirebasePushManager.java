/*
 * Keeps Firebase push registration and the XTCI server's push settings in step. The Firebase
 * auto-init flag serves as the app-wide push switch: initPushService sets it, then either fetches
 * a token and uploads it, or uploads null and deletes the Firebase instance id. Token uploads run
 * on a single forked worker thread created on first use. The order-status push setting is read and
 * written directly on the server through XTCI, connecting first when needed. Failures there end in
 * a toast rather than an exception.
 */
package de.brilaro.cewe.applib.core.utils.push;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.PusheventsResponse;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.dsError.GlobalErrorQueue;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class FirebasePushManager {

    /**
     * Created by fork on first use and reused for every later token upload.
     */
    private static ForkedExecutorService forkedExecutorService;

    public static boolean isPushServiceEnabled(Context ctx) {
        try {
            // Push counts as enabled exactly when Firebase auto-init is on. Any Firebase failure
            // is passed to crashOnce and read as disabled.
            return FirebaseMessaging.getInstance().isAutoInitEnabled();
        } catch (Throwable t) {
            // unexpected failure of the Firebase API
            AbsApplicationCewe.crashOnce(ctx, "IS_PUSH_ENABLED_FAILURE", t);
            return false;
        }
    }

    static void setPushToken(Context ctx, String token, Runnable r) {
        AbsApplicationCewe.onXtciService(ctx, xtciService -> {
            // POLICY: if push is generally disabled, we set it to null to indicate it is off
            String finalToken = !isPushServiceEnabled(ctx) ? null : token;
            fork(() -> {
                try {
                    xtciService.updatePushToken(finalToken);
                    // The callback runs only after a successful upload, on the worker thread. An
                    // XTCI failure is logged and skips the callback.
                    if (r != null) {
                        r.run();
                    }
                } catch (XTCIException | XTCIServiceException e) {
                    LoggerFactory.getLogger(FirebasePushManager.class).warn("could not refresh push token", e);
                }
            });

        });
    }

    public static void initPushService(Context ctx, boolean enabled, Runnable r) {
        try {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            firebaseMessaging.setAutoInitEnabled(enabled);
            if (enabled) { // we've just enabled push or already had it enabled
                try {
                    // The token fetch is retried through Interrupt.withExponentialBackoff. If it
                    // still fails or is interrupted, no token is sent and r never runs.
                    String token = Interrupt.withExponentialBackoff(12, () -> getPushToken(ctx));
                    setPushToken(ctx, token, r);
                } catch (InterruptedException | ExecutionException e) {
                    // ignored
                }
            } else { // oh no, we've just disabled push. So now lets clean up as good as possible
                setPushToken(ctx, null, r); // make sure our webshop user does not receive our token anymore

                try {
                    FirebaseInstanceId cannotDeregisterEmptyToken = FirebaseInstanceId.getInstance();
                    // Deletion is retried the same way. A final failure is only logged, because
                    // the null token above has already been handed off for upload.
                    Interrupt.withExponentialBackoff(12, () -> cannotDeregisterEmptyToken.deleteInstanceId());
                } catch (InterruptedException | IOException e) {
                    LoggerFactory.getLogger(FirebasePushManager.class).warn("could not delete push token", e);
                }
            }
        } catch (Throwable e) {
            // unexpected failure of the Firebase API
            AbsApplicationCewe.crashOnce(ctx, "IS_PUSH_ENABLED_FAILURE", e);
        }
    }

    /**
     * Returns the registered push token.
     *
     * @return null if the user disabled it, else the current or new unique token
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static String getPushToken(Context ctx) throws ExecutionException, InterruptedException {
        // When push is off this returns null without contacting Firebase.
        if (isPushServiceEnabled(ctx)) {
            //obtain push token
            SettableFuture<String> fToken = SettableFuture.create();
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                fToken.set(instanceIdResult.getToken());
            }).addOnFailureListener(e -> {
                LoggerFactory.getLogger(FirebasePushManager.class).error("could not fetch push token", e);
                fToken.setException(e);
            });
            // Blocks the calling thread until one of the two listeners completes the future.
            return fToken.get();
        }
        return null;
    }

    private static void fork(Runnable r) {
        if (forkedExecutorService == null) {
            forkedExecutorService = new ForkedExecutorService(1, new ThreadGroup("push manager"));
        }
        forkedExecutorService.execute(r);
    }

    public static boolean isOrderPushEnabled(Context ctx) throws InterruptedException {
        try {
            XTCIService xtci = AbsApplicationCewe.getXtciService(ctx);
            if (!xtci.isConnected()) {
                xtci.connect();
            }
            try {
                PusheventsResponse ret = xtci.getBackingXTCI().getPushevents(xtci.getServerData(), xtci.getSession());
                // True only when the response has content, that content has an order-status entry,
                // and the entry's value is true.
                return ret.getContent() != null && ret.getContent().getOrderStatus() != null && ret.getContent().getOrderStatus().isValue();
            } catch (XTCIException e) {
                // Error code 22 quietly reads as disabled. Code 21 also reads as disabled but
                // shows a toast. Any other code is rethrown to the outer catch.
                if (e.getErrorcode() == 22) {
                    return false;
                } else if (e.getErrorcode() == 21) {
                    e.printStackTrace();
                    // The toast is posted through main.runLater because this method may run off
                    // the main thread.
                    main.runLater(() -> Toast.makeText(ctx, R.string.error_message_xtci_21, Toast.LENGTH_LONG).show());
                    return false;
                } else {
                    throw e;
                }

            }
        } catch (Throwable e) {
            // Interrupt.rethrow sees the failure first. If it returns, the error is logged and
            // shown to the user, and the setting reads as disabled.
            Interrupt.rethrow(e);
            LoggerFactory.getLogger(FirebasePushManager.class).error("Could not read push-setting", e);
            main.runLater(() -> Toast.makeText(ctx, ctx.getString(R.string.say_error), Toast.LENGTH_SHORT).show());
            return false;
        }
    }

    public static void setOrderPushEnabled(Context ctx, boolean enabled) throws InterruptedException {
        try {
            // The update runs through GlobalErrorQueue.run. Anything it throws lands in the catch
            // below and is handled as in isOrderPushEnabled, but with no result.
            GlobalErrorQueue.run(ctx, () -> {
                XTCIService xtci = AbsApplicationCewe.getXtciService(ctx);

                // Turning order push on also switches Firebase push on, so token registration
                // starts before the server setting changes.
                if (enabled && !isPushServiceEnabled(ctx)) {
                    initPushService(ctx, true, null);
                }
                if (!xtci.isConnected()) {
                    xtci.connect();
                }
                xtci.getBackingXTCI().updatePushevents(xtci.getServerData(), xtci.getSession(), enabled, false, false);

            });
        } catch (Throwable e) {
            Interrupt.rethrow(e);
            LoggerFactory.getLogger(FirebasePushManager.class).error("Could not update push-setting", e);
            main.runLater(() -> Toast.makeText(ctx, ctx.getString(R.string.say_error), Toast.LENGTH_SHORT).show());
        }
    }
}
