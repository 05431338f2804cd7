package de.brilaro.android.core.ui.dialogs;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Optional;

/**
 * A modal dialog which contains a waiting info widget. It intercepts
 * any interaction with underlying views. You can dismiss the thing with {@link #release()}. As long as there is
 * at least one reference the dialog stays shown.
 *
 */
public class WaitingDialog implements ProgressWithTextCallback {
    /**
     * Counts holders. The dialog is shown when this goes from 0 to 1 and dismissed when it returns
     * to 0.
     */
    private AtomicInteger mRefCount = new AtomicInteger();
    private AtomicBoolean mWasDismissed = new AtomicBoolean();
    private WaitingView mWaitingView;
    /**
     * Stack of open dialogs, guarded by synchronizing on the list itself. Only the last entry
     * shows its progress widget.
     */
    protected static ArrayList<WaitingDialog> sVisibleInstances = new ArrayList<>();
    private Runnable mOnCancel;
    private Runnable mOnDismiss;
    private volatile boolean mInterrupted;
    private android.app.Dialog mDialog;
    private Context mContext;
    private final Optional<ColorOverrides> mColorOverrides;

    public static class ColorOverrides{
        private int spinnerColor;

        public int getSpinnerColor() {
            return spinnerColor;
        }

        public void setSpinnerColor(int spinnerColor) {
            this.spinnerColor = spinnerColor;
        }
    }

    public WaitingDialog(Context context, boolean cancelable, Thread thread) {
        this(context, cancelable, context.getText(R.string.please_wait), thread);
    }

    public WaitingDialog(Context context, boolean cancelable, CharSequence text, Thread thread) {
        this(context, cancelable, text, thread, null);
    }

    public WaitingDialog(Context context, boolean cancelable, CharSequence text, Thread thread, ColorOverrides colorOverrides) {
        mColorOverrides = Optional.some(colorOverrides);
        mContext = context;
        // The dialog must exist before addRef, because addRef shows it.
        main.runNow(() -> buildDialog(cancelable, text));
        addRef();
        forwardCancellation(thread);
    }


    protected void buildDialog(boolean cancelable, CharSequence text) {
        final TypedArray wdyTypedArray = mContext.getTheme().obtainStyledAttributes(
                R.styleable.wdyThemeWithFullscreenDialogTheme);
        int resThemeId = wdyTypedArray.getResourceId(
                R.styleable.wdyThemeWithFullscreenDialogTheme_wdyFullscreenDialogTheme, 0);
        // A resource id of 0 means the theme does not set the attribute, so the plain context and
        // Theme_NoTitleBar are used.
        Context dlgContext = resThemeId == 0 ?
                mContext :
                new ContextThemeWrapper(mContext, resThemeId);
        wdyTypedArray.recycle();

        mWaitingView = new WaitingView(dlgContext, mColorOverrides);
        if (text != null && text.length() != 0) {
            mWaitingView.setText(text);
        }
        UIProperties.GetPadding();

        mDialog = new android.app.Dialog(dlgContext, resThemeId == 0 ?
                android.R.style.Theme_NoTitleBar : resThemeId);
        mDialog.setCancelable(cancelable);
        mDialog.setContentView(mWaitingView);
        mDialog.setOnDismissListener(this::onDismiss);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(mContext.getResources().getColor(
                            android.R.color.transparent)));
        }
        mWaitingView.showWait();
        // Five keyframes over 750 ms give four 187.5 ms steps. Alpha stays 0 for the first 187.5
        // ms, so short waits finish before anything becomes visible.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mWaitingView, "alpha", 0f, 0f, 0.25f, 0.5f, 1f);
        objectAnimator.setDuration(750);
        objectAnimator.start();
        addDialogInstance(this);
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
    }

    @Override
    public boolean isInterrupted() {
        return mInterrupted;
    }

    @Override
    public void setText(CharSequence text) {
        main.runNow(() -> {
            mWaitingView.setText(text);
        });
    }

    @Override
    public void notifyProgress(Float progress) {
        main.runNow(() -> {
            mWaitingView.setProgress(progress);
        });
    }

    /**
     * When cancelled by the user (e.g. clicking outside the dialog), the given thread
     * will be interrupted. For example to cancel the job of a {@link ProgressRunnable}.
     *
     * @param thread the thread or null.
     */
    public void forwardCancellation(Thread thread) {
        if (thread != null) {
            // Replaces any earlier target. Only one thread is interrupted on cancel.
            mOnCancel = () -> {
                thread.interrupt();
            };
        } else {
            mOnCancel = null;
        }
    }


    protected void onDismiss(DialogInterface dialog) {
        /*
         If refCount > 0 then the user has clicked away, canceled or any other system related event.
         */
        if (mRefCount.get() > 0) {
            if (mOnCancel != null) {
                mOnCancel.run();
            }
            removeDialogInstance(this);
        } else {
            mWasDismissed.set(true);
            if (mOnDismiss != null) {
                mOnDismiss.run();
            }
            removeDialogInstance(this);
        }
    }

    /**
     * Attaches a reference to the dialog (so that the dialog now will be displayed as long this reference is
     * valid.
     */
    public void addRef() {
        if (mRefCount.incrementAndGet() == 1) {
            main.runNow(() -> mDialog.show());
        }
    }

    private void dispatchDismiss() {
        try {
            mDialog.dismiss();
        } catch (Throwable t) {
            Log.e(WaitingDialog.class, t); // catch any framework error
            // Runs the bookkeeping directly, so release still removes the instance from the stack.
            // The dialog parameter is not used there.
            onDismiss(null); // still move through the dismiss callback
        }
    }

    /**
     * Releases the dialog if there are no more references.
     */
    public void release() {
        // Only the step to exactly 0 dismisses. Extra release calls push the count below 0 and do
        // nothing.
        if (mRefCount.decrementAndGet() == 0) {
            main.runNow(() -> {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mWaitingView, "alpha", mWaitingView.getAlpha(), 0f);
                objectAnimator.setDuration(500);
                objectAnimator.start();
                // The 510 ms delay lets the 500 ms fade-out finish before the window goes away.
                main.runDelayed(510, () -> dispatchDismiss());
            });

        }
    }

    protected void setWaitingViewVisibility(int visibility) {
        main.runNow(() -> {
            if (visibility == View.VISIBLE) {
                mWaitingView.setProgressAlpha(1f);
            } else {
                mWaitingView.setProgressAlpha(0f);
            }
        });
    }

    protected static void addDialogInstance(WaitingDialog instance) {
        synchronized (sVisibleInstances) {
            // The previous top is read before adding, so its progress widget can be hidden under
            // the new dialog.
            int idx = sVisibleInstances.size() - 1;
            sVisibleInstances.add(instance);
            if (idx >= 0) {
                sVisibleInstances.get(idx).setWaitingViewVisibility(View.INVISIBLE);
            }
        }
    }

    protected static void removeDialogInstance(WaitingDialog instance) {
        synchronized (sVisibleInstances) {
            int idx = sVisibleInstances.indexOf(instance);
            if (idx < 0 || idx >= sVisibleInstances.size()) {
                return;
            }
            int lastIdx = sVisibleInstances.size() - 1;
            sVisibleInstances.remove(idx);
            // if the current dialog is the top visible dialog then after removal of
            // the current dialog the new most upper visible dialog has to be set to visible
            if (idx == lastIdx && sVisibleInstances.size() > 0) {
                sVisibleInstances.get(lastIdx - 1).setWaitingViewVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Can execute a runnable while showing a modal progress dialog
     *
     * @param ctx              the reference context
     * @param cancelable       true if the enduser can abort the call
     * @param progressMsg      the progress message
     * @param task             the task which may do fancy stuff
     * @return The forked thread.
     */
    public static Thread forRunnable(Context ctx, boolean cancelable, CharSequence progressMsg, Runnable task) {
        return forProgressRunnable(ctx, cancelable, progressMsg, callback -> task.run());
    }

    /**
     * Can execute a runnable while showing a modal progress dialog.
     *
     * @param ctx              the reference context
     * @param cancelable       true if the end user can abort the call (which interrupts the forked thread).
     * @param progressMsg      the progress message
     * @param task             the task which may show some progress
     * @return The forked thread. If {@code cancelable} the thread will be interrupted as soon as the user cancels the action.
     */
    public static Thread forProgressRunnable(Context ctx, boolean cancelable, CharSequence progressMsg, ProgressRunnable task) {

        // Created with no thread. The forked thread registers itself below, because it does not
        // exist yet at this point.
        final WaitingDialog dialog = new WaitingDialog(ctx, cancelable, progressMsg, null);
        SimpleCondition barrier = new SimpleCondition();
        Thread self = Forked.fork(() -> {
            if (cancelable) {
                // allow the dialog to cancel the task
                dialog.forwardCancellation(Thread.currentThread());
            }
            // Signals only after forwardCancellation, so the caller receives a thread that a
            // cancel can already interrupt.
            barrier.signal();
            try {
                task.run(dialog);
            } finally {
                // Released in finally, so the dialog closes even if the task throws.
                dialog.release();
            }
        });
        try {
            barrier.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it. The thread is still returned
            // without waiting for the signal.
            Thread.currentThread().interrupt();
        }
        return self;
    }

    public interface ProgressRunnable {
        void run(final ProgressWithTextCallback modality);
    }
}
