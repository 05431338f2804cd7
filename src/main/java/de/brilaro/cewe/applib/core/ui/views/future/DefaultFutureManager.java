/*
 * Turns the outcome of background futures into user-facing dialogs: a delayed progress dialog
 * while a future runs, and a matching error dialog when it fails. prepare attaches a per-future
 * callback that shows the progress dialog on the main thread through a shared Handler and closes
 * it on success, cancellation or an intercepted error; on failure it hands the throwable to
 * showExceptionDialog. showExceptionDialog inspects the whole cause chain and picks a dialog in a
 * fixed order: the -10012 probe case, network-type failures, XTCI codes, login failures, out of
 * memory, data-source errors, decoding errors, and finally the crash UI. The public get* builders
 * return dialogs that are not yet shown, and most of them publish the error on the "erb" broadcast
 * bus first.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.brilaro.wdg.DecErr;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.ViewErrorInternet;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.emojicompat.exceptions.EmojiCompatProviderFailedException;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.error.OAuth2Exception;
import de.brilaro.cewe.applib.core.utils.AuthContextProvider;
import de.brilaro.cewe.applib.core.utils.UtilContextKt;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIKeyaccount;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.io.TimeoutException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import kotlin.sequences.SequencesKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.UtilTraceKt;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.services.Services;

/**
 * Default implementation of a FutureManager.
 *
 */
public class DefaultFutureManager implements FutureManager {
    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private Context mContext;
    /**
     * Bound to the main looper, so the delayed progress-dialog runnables always execute on the UI
     * thread regardless of which thread attached the future.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private DefaultFutureManager() {
    }

    /**
     * Not a singleton: each call creates a new manager bound to the given context, and nothing is
     * shared between instances.
     */
    public static DefaultFutureManager getInstance(Context context) {
        DefaultFutureManager manager = new DefaultFutureManager();
        manager.mContext = context;
        return manager;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Returns a FutureEnvironmentBuilder to set the problem-dialog and to set finished-runnables
     *
     * @param future the Future which has a problem, must not be null
     * @param <V>    the Class of the result
     * @return a FutureEnvironmentBuilder
     */
    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        // Each prepared future gets its own anonymous callback, so the builder, progress dialog
        // and pending show-runnable below are per future. onAttached must run before onFailure,
        // because onFailure reads the retry and cancel tasks from mBuilder.
        return new MyEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
            private final List<WeakReference<Dialog<?>>> mDialogTrackingList = new ArrayList<>();
            private FutureEnvironmentBuilder<V> mBuilder;
            // The progress dialog currently on screen for this future, or null when it is not
            // shown yet or already closed.
            private Dialog<?> mDlgProgress;
            // The runnable that will show the progress dialog; kept so closeDlg can remove it from
            // the Handler queue when the future ends before the delay expires.
            private Runnable mRunShowDlg;

            @Override
            public void onProgress(Object progress) {

            }

            @Override
            public void onSuccess(V result) {
                closeDlg();
            }

            @Override
            public void onFailure(Throwable error) {
                // Unlike onErrorIntercepted, a plain failure is both logged and reported to the
                // user, with the builder's try-again and cancel tasks wired to the dialog buttons.
                mLogger.warn("got unhandled error", error);
                closeDlg();
                // fireUp is true in this overload chain, so an unrecognised error ends in the
                // crash UI rather than being swallowed.
                showExceptionDialog(getContext(), error, mBuilder.getFutureFailedTryAgainTask(), mBuilder.getFutureFailedCancelTask(), null);
            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                mBuilder = builder;
                mBuilder.backtrace();
                // The message may be either a string resource id (Integer) or literal text; the
                // resource id is resolved against the manager's context.
                Object textres = mBuilder.getMessageObject();

                String text;
                if (textres instanceof Integer) {
                    text = getContext().getString((Integer) textres);
                } else {
                    text = (String) textres;
                }

                DialogBuilderFactory.getInstance().newDialogBuilderProgress(getContext()).setCancelable(builder.isCancelable());
                // A second attach would otherwise leave an earlier pending show-runnable in the
                // queue, which could pop up a second progress dialog.
                if (mRunShowDlg != null) {
                    mHandler.removeCallbacks(mRunShowDlg);
                }
                // Builds the dialog only when the runnable fires, so a future that finishes inside
                // the delay never creates one; indeterminate mode is chosen when the builder
                // reports no progress.
                mRunShowDlg = () -> {
                    mDlgProgress = Dlg.showFuture(getContext(),
                            Optional.some(text),
                            builder.isCancelable() ? ViewProgressTaskList.TaskType.CANCELABLE : ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                            mBuilder.getFuture(),
                            !builder.hasProgress());

                    mDlgProgress.show();
                    // Clearing the field marks that the show already happened, so closeDlg does
                    // not try to remove a runnable that has run.
                    mRunShowDlg = null;
                };
                // Runs at once only when no delay is set and the caller is already on the main
                // thread; otherwise it is posted. Example: a delay of 500 with the future
                // finishing after 200 means closeDlg removes the callback and no dialog appears.
                if (mBuilder.getProgressDelay() == 0 && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                    mRunShowDlg.run();
                } else {
                    mHandler.postDelayed(mRunShowDlg, mBuilder.getProgressDelay());
                }
            }

            // A cancelled future just closes the progress UI; no error dialog is shown.
            @Override
            public void onCancelled(V result) {
                closeDlg();
            }

            @Override
            public void onErrorIntercepted(Throwable error) {
                // Intercepted errors are logged but not shown, since another handler has taken
                // them over; only the progress UI is closed.
                mLogger.warn("got intercepted error", error);
                closeDlg();
            }

            // Handles both states: a dialog already shown is dismissed and dropped from the
            // tracking list, and a show still pending in the Handler is removed so it cannot
            // appear later.
            private void closeDlg() {
                if (mDlgProgress != null) {
                    mDlgProgress.dismiss();
                    // The list is guarded by its own monitor; the loop removes only the first weak
                    // reference that points at the current progress dialog.
                    synchronized (mDialogTrackingList) {
                        for (int i = 0; i < mDialogTrackingList.size(); i++) {
                            Dialog<?> dlg = mDialogTrackingList.get(i).get();
                            if (dlg == mDlgProgress) {
                                mDialogTrackingList.remove(i);
                                break;
                            }
                        }
                    }
                    mDlgProgress = null;
                }
                if (mRunShowDlg != null) {
                    mHandler.removeCallbacks(mRunShowDlg);
                    mRunShowDlg = null;
                }
            }
        });
    }

    /**
     * @deprecated No longer supported, always throws a RuntimeException.
     */
    public void dismiss() {
        throw new RuntimeException("dismiss on DefaultFutureManager is no longer supported");
    }

    /**
     * Blocking network call, so it must run off the main thread; showExceptionDialog calls it from
     * a forked task. Returns true when the request completes and false on an XTCIException; other
     * exceptions propagate.
     */
    private static boolean isNetworkAvailable() {
        try {
            // probes the load balancing server to check the connection
            new XTCIImpl().getLoadBalancingServer(XTCIServerData.createTest(), XTCIClientData.createTest(XTCIKeyaccount.DE_MC));
            return true;
        } catch (XTCIException xe) {
            xe.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the system "app details" settings screen for this package, built from a package: URI,
     * so the user can grant permissions there.
     */
    public static void showPermissions(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Adapter for the std Err type: converts it to an exception and applies the same
     * classification as the Throwable overload.
     */
    public static Dialog<?> showExceptionDialog(Context ctx,
                                                Err<?> error,
                                                Runnable retryRunnable,
                                                Runnable dismissRunnable,
                                                Dialog.ListenerOnDismiss<Dialog<?>> onDismiss) {
        return showExceptionDialog(ctx, error.asException(), retryRunnable, dismissRunnable, onDismiss);
    }

    /**
     * Uses fireUp = true, so unclassified errors reach the crash UI.
     */
    public static Dialog<?> showExceptionDialog(Context ctx, Throwable t, Runnable retryRunnable, Runnable dismissRunnable, Dialog.ListenerOnDismiss<Dialog<?>> onDismiss) {
        return showExceptionDialog(ctx, true, t, retryRunnable, dismissRunnable, onDismiss);
    }

    /**
     * Returns the shown dialog in most branches, but null when the dialog is created
     * asynchronously (the -10012 case and the background re-login) or when fireUp is false and
     * nothing matches. Callers must therefore handle a null result and rely on onDismiss for
     * completion.
     */
    public static Dialog<?> showExceptionDialog(Context ctx, boolean fireUp, Throwable t, Runnable retryRunnable, Runnable dismissRunnable, Dialog.ListenerOnDismiss<Dialog<?>> onDismiss) {
        // This code is resolved by probing connectivity first: the probe runs on a forked thread
        // because it blocks, and the dialog is built afterwards with main.runNow on the UI thread.
        if (XTCIException.isException(t, -10012)) {
            Forked.forkRun(() -> {
                boolean networkAvailable = isNetworkAvailable();
                main.runNow(() -> {
                    if (networkAvailable) {
                        // With the network reachable, a non-cancelable hint dialog with the SSL
                        // error text is shown; its OK button dismisses it and then runs
                        // dismissRunnable.
                        DialogBuilderMessage b = DialogBuilderFactory.getInstance().newDialogBuilderMessage(ctx);
                        b.setTitle(TextRes.from(R.string.message_title_hint));
                        b.setMessage(TextRes.from(R.string.message_ssl_error));
                        b.setCancelable(false);
                        b.addButton(TextRes.from(R.string.button_okay), dialog -> {
                            dialog.dismiss();
                            if (dismissRunnable != null) {
                                dismissRunnable.run();
                            }
                        });
                        DialogMessage dlg = b.create().show();
                        if (onDismiss != null) {
                            dlg.setOnDismissListener((dialog, wasResult) -> onDismiss.onDismiss(dialog, wasResult));
                        }
                        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(t.toString());
                    } else {
                        // Without network the same case falls back to the internet-error dialog,
                        // which offers retry.
                        showInternetDialog(ctx, retryRunnable, dismissRunnable, onDismiss, t);
                    }
                });
            });
            return null;
        }

        // Checks run over the whole cause chain, by class or by class name. Timeout and
        // InterruptedIOException only count when the trace also mentions the named client classes,
        // so timeouts from other code fall through to later checks. This block is tested before
        // the XTCI codes, so a trace matching both gets the internet dialog.
        if (XTCIException.isNetworkException(t)
                || Objects.traceContains(t, UnknownHostException.class)
                || Objects.traceContains(t, "java.net.ProtocolException")
                || Objects.traceContains(t, ConnectException.class)
                || Objects.traceContainsMessage(t, "BufferedInputStream is closed")
                || Objects.traceContainsMessage(t, "unexpected end of stream")
                || Objects.traceContains(t, SocketException.class)
                || Objects.traceContains(t, "java.net.SocketTimeoutException")
                || Objects.traceContains(t, "org.xml.sax.SAXParseException")
                || Objects.traceContains(t, SSLHandshakeException.class)
                || Objects.traceContains(t, SSLException.class)
                || (Objects.traceContains(t, TimeoutException.class) && Objects.traceContainsMessage(t, "XTCIImpl"))
                || (Objects.traceContains(t, java.util.concurrent.TimeoutException.class) && Objects.traceContainsMessage(t, "ImplClientEngineURLConnection"))
                || (Objects.traceContains(t, InterruptedIOException.class) && Objects.traceContainsMessage(t, "ImplClientEngineURLConnection"))) {
            return showInternetDialog(ctx, retryRunnable, dismissRunnable, onDismiss, t);
        } else {
            // Code 1005 is routed to the maintenance dialog, which is built unshown and shown
            // here.
            if (XTCIException.isException(t, 1005)) {
                return getDialogForMaintenance(ctx, retryRunnable, t, dismissRunnable, onDismiss).show();
            }

            if (XTCIException.isException(t, 1)) {
                //exception 1: partner account disabled
                std.Result<Pair<String, String>, Exception> pair = UtilPartnerSelection.getPartnerNameAndCountry(ctx);
                String msg;
                if (pair.isOk()) {
                    String partnerName = pair.get().first;
                    msg = ctx.getString(R.string.error_partner_disabled, partnerName);
                } else {
                    msg = ctx.getString(R.string.error_partner_unavailable);
                }

                DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(ctx);

                dlg.setTitle(TextRes.from(R.string.say_error));
                dlg.setMessage(msg);
                // The Next button resets the partner selection; dismissRunnable is not run in this
                // branch.
                dlg.addButton(TextRes.from(R.string.button_next), dialog -> {
                    dialog.dismiss();
                    UtilPartnerSelection.resetPartner(ctx);
                });
                Dialog<?> dialog = dlg.create().show();
                if (onDismiss != null) {
                    dialog.setOnDismissListener((dialog1, wasResult) -> onDismiss.onDismiss(dialog1, wasResult));
                }
                return dialog;

            } else if (OAuth2Exception.isAuthenticationDenied(t)
                    || XTCIException.isException(t, 2, 93)
                    || t.getMessage() != null
                    && (t.getMessage().contains("INVALID_EMAIL")
                    || t.getMessage().contains("INVALID_PASSWORD"))) {
                std.Result<Pair<String, String>, Exception> r = UtilPartnerSelection.getPartnerNameAndCountry(ctx);
                String messageText;

                if (r.isOk()) {
                    Pair<String, String> pair = r.get();
                    // When the partner lookup succeeds, the text gets the partner name and country
                    // as its two format arguments.
                    messageText = ctx.getString(R.string.form_login_user_password_invalid_new, pair.first, pair.second);
                } else {
                    messageText = ctx.getString(R.string.form_login_user_password_invalid);
                }

                // onDismiss is passed through a raw-type cast because this builder expects a
                // listener typed for DialogMessage.
                return Dlg.buildMessage(ctx).setMessage(messageText).addButton(R.string.button_okay, Dialog::dismiss)
                        .setOnDismissListener((Dialog.ListenerOnDismiss<DialogMessage>) (Dialog.ListenerOnDismiss) onDismiss)
                        .create().show();
            } else if (Lang.traceContains(t, EmojiCompatProviderFailedException.class)) {
                // Logs the Play services status and version numbers to help diagnose the emoji
                // font failure, and asks Play services to resolve a non-success status. No dialog
                // is returned here, so control falls through to the checks below and, if none
                // match, to the crash handling.
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
                int libVersion = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                int clientVersion = GoogleApiAvailability.getInstance().getClientVersion(ctx);
                int apkVersion = GoogleApiAvailability.getInstance().getApkVersion(ctx);
                LoggerFactory.getLogger(DefaultFutureManager.class).error("failed loading emoji font. play-services status: " + status + " libVersion: " + libVersion + " clientVersion: " + clientVersion + " apkVersion: " + apkVersion, t);
                if (status != ConnectionResult.SUCCESS) {
                    GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(UtilsAndroid.contextToActivity(ctx));
                }
            }

            // Matches either the wrapped runtime exception or a real OutOfMemoryError anywhere in
            // the chain.
            if (Lang.traceContains(t, OutOfMemoryRuntimeException.class, OutOfMemoryError.class)) {
                MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(t.toString());
                DialogBuilderMessage b = DialogBuilderFactory.getInstance().newDialogBuilderMessage(ctx)
                        .setTitle(TextRes.from(R.string.say_error));
                b.setMessage(TextRes.from(R.string.out_of_memory));
                b.addButton(TextRes.from(R.string.button_okay),
                        dialog -> {
                            // dismissRunnable runs before the dialog closes, so the caller's
                            // cleanup starts while the dialog is still on screen.
                            if (dismissRunnable != null) {
                                dismissRunnable.run();
                            }
                            dialog.dismiss();
                        });
                Dialog<?> dialog = b.create().show();
                if (onDismiss != null) {
                    dialog.setOnDismissListener((dialog1, wasResult) -> onDismiss.onDismiss(dialog1, wasResult));
                }
                return dialog;
            }

            // The cause chain is copied to a list and walked from the outer throwable inward; the
            // first DSErr whose type is handled below decides the result, while other types leave
            // the loop running.
            for (Object causing : SequencesKt.toList(UtilTraceKt.getTraceSequence(t))) {
                if (causing instanceof DSErr) {
                    DSErr dsErr = (DSErr) causing;
                    switch (dsErr.getType()) {
                        case ServiceUnavailable:
                            return showInternetDialog(ctx, retryRunnable, dismissRunnable, onDismiss, t);
                        case AuthenticationDenied: {
                            // The data-source id comes preferably from the full id and otherwise
                            // from the plain data-source id; with neither, no re-login is tried.
                            String forId = null;
                            if (dsErr.getId().isPresent()) {
                                forId = dsErr.getId().get().getDataSourceId();
                            } else if (dsErr.getDataSourceId().isPresent()) {
                                forId = dsErr.getDataSourceId().get();
                            }

                            if (forId != null) {
                                Optional<ISourceManager.ISource> src = SourceManager.get().guessSourceByDataSourceId(forId);
                                // When a source can be matched, the error is handled by logging in
                                // again instead of showing a dialog, and this method returns null
                                // at once.
                                if (src.isPresent()) {
                                    // log in again in the background, then retry or report the dismissal
                                    Task.create(Exec.inBackground(), () -> {
                                        std.Result<None, AsyncErr> result = src.get().login(new AuthContextProvider(ctx)).await();
                                        // On success the retry runs on the background task's
                                        // thread and onDismiss gets (null, false); on failure
                                        // onDismiss gets (null, true) and the login error is
                                        // returned as the task result.
                                        if (result.isOk()) {
                                            if (retryRunnable != null) {
                                                retryRunnable.run();
                                            }
                                            if (onDismiss != null) {
                                                onDismiss.onDismiss(null, false);
                                            }
                                            return std.Result.none();
                                        }
                                        if (onDismiss != null) {
                                            onDismiss.onDismiss(null, true);
                                        }
                                        return std.Result.err(result.getErr());
                                    });

                                    return null;
                                }
                            }
                            // No matching source: falls back to crash handling, which may show the
                            // crash UI or just run dismissRunnable.
                            return getCrashDialogIfAllowed(ctx, fireUp, t, dismissRunnable, onDismiss);
                        }
                        case ResourceLocked:
                            LoggerFactory.getLogger(DefaultFutureManager.class).error("ResourceLocked!", t);
                            // The locked-repository dialog is built unshown, so it is shown here;
                            // the retry button is offered when retryRunnable is not null.
                            return getDialogForLockedRepository(ctx, t, dismissRunnable, onDismiss, retryRunnable).show();

                        default:
                            break;  // do nothing, continue crash handling
                    }
                }
            }

            // Decoding errors are searched in a second pass, so a handled DSErr anywhere in the
            // chain takes precedence over a DecErr.
            for (Object causing : SequencesKt.toList(UtilTraceKt.getTraceSequence(t))) {
                if (causing instanceof DecErr) {
                    return Dlg.buildMessage(ctx)
                            .setMessage(R.string.error_decoding_image)
                            .addButtonOk(Dialog::dismiss)
                            .setOnDismissListener((Dialog.ListenerOnDismiss<DialogMessage>) (Dialog.ListenerOnDismiss) onDismiss)
                            .create().show();

                }
            }

        }

        // Reached for any throwable that no branch above returned for, including the emoji case.
        return getCrashDialogIfAllowed(ctx, fireUp, t, dismissRunnable, onDismiss);
    }

    /**
     * With fireUp the crash UI is shown; without it the error is silently treated as dismissed:
     * dismissRunnable runs and null is returned.
     */
    private static Dialog<?> getCrashDialogIfAllowed(Context ctx, boolean fireUp, Throwable t, Runnable dismissRunnable, Dialog.ListenerOnDismiss<Dialog<?>> onDismiss) {
        if (fireUp) {
            return showCrashDialog(ctx, t, onDismiss);
        }

        if (dismissRunnable != null) {
            dismissRunnable.run();
        }
        return null;
    }

    /**
     * Returns the dialog unshown; the caller must call show(). It is not cancelable, so the single
     * button is the only way out.
     */
    public static Dialog<?> getDialogForLockedRepository(Context ctx, Throwable t, Runnable dismissRunnable, Dialog.ListenerOnDismiss<Dialog<?>> onDismiss, Runnable retryRunnable) {
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(t.toString());

        DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(ctx);
        dlg.setMessage(TextRes.from(R.string.repository_locked));
        dlg.setCancelable(false);

        if (retryRunnable != null) {
            // The dialog is dismissed before the retry starts, so the retry cannot find it still
            // open.
            dlg.addButton(TextRes.from(R.string.retry), d -> {
                d.dismiss();
                retryRunnable.run();
            });
        } else {
            dlg.addButton(TextRes.from(R.string.button_okay), Dialog::dismiss);
        }

        Dialog<?> dialog = dlg.create();
        // dismissRunnable runs only when the listener's flag is true, while onDismiss is always
        // forwarded with that flag.
        dialog.setOnDismissListener((d, wasComplete) -> {
            if (wasComplete) {
                if (dismissRunnable != null) {
                    dismissRunnable.run();
                }
            }
            if (onDismiss != null) {
                onDismiss.onDismiss(d, wasComplete);
            }
        });
        return dialog;
    }

    /**
     * Uses the internet dialog without the home button and shows it immediately.
     */
    private static Dialog<?> showInternetDialog(Context ctx, Runnable retryRunnable, Runnable dismissRunnable, Dialog.ListenerOnDismiss<Dialog<?>> onDismiss, Throwable t) {
        Dialog<?> dlg = getDialogErrorInternet(ctx, retryRunnable, dismissRunnable, t, onDismiss, false);
        return dlg.show();
    }

    /**
     * The crash report is submitted to the crash UI service for the current thread. The returned
     * Dialog does nothing itself: show and dismiss are no-ops and isShowing always reports true;
     * it gives callers and onDismiss a non-null Dialog reference.
     */
    private static Dialog<?> showCrashDialog(Context ctx, Throwable t, Dialog.ListenerOnDismiss<Dialog<?>> onDismiss) {
        final Dialog<?> d = new Dialog<Dialog<?>>() {
            @Override
            public void dismiss() {
            }

            @Override
            public Dialog<?> dismiss_2() {
                return this;
            }

            @Override
            public Dialog<?> show_2() {
                return this;
            }

            @Override
            public boolean isShowing() {
                return true;
            }

            @Override
            public Dialog<?> show() {
                return this;
            }

            @Override
            public void setOnDismissListener(ListenerOnDismiss<Dialog<?>> onDismissListener) {

            }
        };

        // runOnce hands the service to the callback; once submit completes, onDismiss is called on
        // the main thread with the dialog object and false, and the submit result is passed on
        // unchanged.
        Services.runOnce(AbsApplicationCewe.getInstance(ctx), ServiceAndroidCrashUI.class, serviceAndroidCrashUI ->
                serviceAndroidCrashUI.submit(ctx, Thread.currentThread(), t).whenDone(Exec.inMain(), asyncErrResult -> {
                    if (onDismiss != null) {
                        onDismiss.onDismiss(d, false);
                    }
                    return asyncErrResult;
                }));

        return d;
    }

    /**
     * Shorthand without dismiss task or listener; note the different parameter order from the full
     * overload.
     */
    public static Dialog<?> getDialogForMaintenance(Context context, Throwable causingThrowable, Runnable retryTask) {
        return getDialogForMaintenance(context, retryTask, causingThrowable, null, null);
    }

    /**
     * Returns the dialog unshown and not cancelable. With a retry task, Retry and Cancel buttons
     * are offered and Cancel also runs dismissTask; without it, only OK.
     */
    public static Dialog<?> getDialogForMaintenance(Context context, Runnable retryTask, Throwable causingThrowable, Runnable dismissTask, Dialog.ListenerOnDismiss<Dialog<?>> onDismiss) {
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(causingThrowable.toString());
        DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
        dlg.setTitle(TextRes.from(R.string.error_noservers_title));
        dlg.setMessage(TextRes.from(R.string.error_noservers_generic));
        dlg.setCancelable(false);
        if (retryTask != null) {
            dlg.addButton(TextRes.from(R.string.retry), dialog -> {
                dialog.dismiss();
                retryTask.run();
            });
            dlg.addButtonCancel(dialog -> {
                dialog.dismiss();
                if (dismissTask != null) {
                    dismissTask.run();
                }
            });
        } else {
            dlg.addButton(TextRes.from(R.string.button_okay), Dialog::dismiss);
        }
        // The analytics event is sent from a forked task so the dialog construction is not held up
        // by it.
        Forked.forkRunIgnoreInterrupt(() -> {
            AbsApplicationCewe.getAnalytics(context).eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
        });

        Dialog<?> dialog = dlg.create();
        // As in the other builders, dismissTask runs only when the flag is true; onDismiss always
        // receives the flag.
        dialog.setOnDismissListener((d, wasResult) -> {
            if (wasResult) {
                if (dismissTask != null) {
                    dismissTask.run();
                }
            }
            if (onDismiss != null) {
                onDismiss.onDismiss(d, wasResult);
            }
        });
        return dialog;
    }

    /**
     * Only exposes the protected FutureEnvironmentBuilder constructor so prepare can create
     * builders.
     */
    private static class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {
        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> callback) {
            super(future, callback);
        }
    }

    /**
     * Returns the dialog unshown and cancelable. The content view gets the throwable plus a
     * source-name provider and error callback. Buttons: optional home, open settings, and retry
     * when tryAgain is not null.
     */
    public static Dialog<?> getDialogErrorInternet(Context ctx, Runnable tryAgain, Runnable cancelRunnable, Throwable causingThrowable, Dialog.ListenerOnDismiss<Dialog<?>> listener, boolean showHomeButton) {
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(causingThrowable.toString());

        DialogBuilderContent b = DialogBuilderFactory.getInstance().newDialogBuilderContent(ctx);
        b.setTitle(TextRes.from(R.string.error_nointernet_title));

        b.setContent(new ViewErrorInternet(ctx,
                causingThrowable,
                Optional.some(new DefaultSourceNameProvider()),
                Optional.some(new CWInternetErrorCallback(ctx))));
        b.setCancelable(true);

        if (showHomeButton) {
            b.addButton(TextRes.from(R.string.tostartscreen), dialog -> {
                dialog.dismiss();
                UIController.getInstance(ctx).goBackToHome();
            });
        }
        // This button does not dismiss the dialog; it clears the project check log and opens the
        // Wi-Fi settings. FLAG_ACTIVITY_NEW_TASK lets the activity start even when ctx is not an
        // Activity.
        b.addButton(TextRes.from(R.string.button_opensettings), dialog -> {
            ProjectCheckLog.getInstance().clear();
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        });
        if (tryAgain != null) {
            b.addButton(TextRes.from(R.string.retry), dialog -> {
                dialog.dismiss();
                tryAgain.run();
            });
        }
        Dialog<?> dialog = b.create();
        // cancelRunnable runs only when the flag is true, so the retry path does not also trigger
        // the cancel task; the listener always receives the flag.
        dialog.setOnDismissListener((d, wasResult) -> {
            if (wasResult) {
                if (cancelRunnable != null) {
                    cancelRunnable.run();
                }
            }
            if (listener != null) {
                listener.onDismiss(d, wasResult);
            }
        });
        return dialog;
    }

    /**
     * Returns an unshown, non-cancelable dialog; the error broadcast is published with a null
     * description since there is no throwable here.
     */
    public static Dialog<?> getDialogClientDisabled(Context context) {
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(null);
        DialogBuilderMessage dlg = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
        dlg.setTitle(TextRes.from(R.string.say_error));
        dlg.setMessage(TextRes.from(R.string.error_partner_unavailable));
        dlg.setCancelable(false);
        dlg.addButton(TextRes.from(R.string.button_close), dialog -> {
            // Inside a waiting dialog, the setup is marked incomplete and the configuration
            // committed before the application is reset, so the reset starts with partner setup
            // again. A failing commit is rethrown unchecked and the reset is skipped.
            WaitingDialog.forRunnable(context, false, null, () -> {
                UIController uiController = UIController.getInstance(context);
                CWMSetup cwmSetup = uiController.getCEWE().getModule(CWMSetup.class);
                cwmSetup.getConfiguration().setSetupComplete(false);
                CWMConfiguration cwmConfiguration = uiController.getCEWE().getModule(CWMConfiguration.class);
                try {
                    cwmConfiguration.commit();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                AbsApplicationCewe.getInstance(context).reset(UtilContextKt.findActivity(context));
            });
            dialog.dismiss();
        });

        return dlg.create();
    }
}
