/*
 * Wraps one android AlertDialog per instance and reports, through a single dismiss listener,
 * whether a dismissal came from a cancel. The cancel listener sets a flag that the dismiss
 * listener then passes on, and showDialog clears that flag before each show so every showing
 * reports afresh. Builders in this package fill the wrapped dialog through package-private setters
 * before it is shown. When a freeze strategy is set, showDialog locks the activity's orientation,
 * and the dismiss listener restores it only for RESET_TO_USER. Subclasses fix D to the interface
 * they implement, so listeners and chained calls get the dialog as that type.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder.FreezeOrientationStrategy;

/**
 * Wraps the android dialog behind the default builders. A dismiss listener learns whether the
 * user cancelled the dialog (back key, touch outside) or it was dismissed by a button or by code.
 */
public abstract class AbsDefaultDialog<D extends Dialog> implements Dialog<D> {
    private final AlertDialog mDialog;
    private Dialog.ListenerOnDismiss<D> mListener;
    private DialogInterface.OnDismissListener mAndroidListener;
    private Runnable mOnCanceled;
    private boolean mCanceled;
    private FreezeOrientationStrategy mFreeze;
    private int mOrientationBefore;

    protected AbsDefaultDialog(Context context) {
        mDialog = new AlertDialog.Builder(context).create();
        // Android runs the cancel listener before the dismiss listener for a cancel (back key,
        // touch outside, cancel()), so the flag is already set when the dismiss listener reads it.
        mDialog.setOnCancelListener(d -> {
            mCanceled = true;
            if (mOnCanceled != null) {
                mOnCanceled.run();
            }
        });
        mDialog.setOnDismissListener(d -> {
            Activity a = getActivity();
            // Restores the orientation saved in showDialog; with any other non-null strategy the
            // lock set there is left in place.
            if (mFreeze == FreezeOrientationStrategy.RESET_TO_USER && a != null) {
                a.setRequestedOrientation(mOrientationBefore);
            }
            if (mAndroidListener != null) {
                mAndroidListener.onDismiss(d);
            }
            if (mListener != null) {
                mListener.onDismiss(self(), mCanceled);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private D self() {
        // Holds for the shown subclasses, since each passes as D the interface it implements
        // itself.
        return (D) this;
    }

    /** The android dialog, for the builders to fill. */
    AlertDialog getAndroidDialog() {
        return mDialog;
    }

    void setFreezeOrientation(FreezeOrientationStrategy strategy) {
        mFreeze = strategy;
    }

    void setOnCanceled(Runnable onCanceled) {
        mOnCanceled = onCanceled;
    }

    private Activity getActivity() {
        Context c = mDialog.getContext();
        // Walks wrapper contexts down to an Activity; a context with no Activity underneath, such
        // as an application context, yields null, and orientation is then left alone.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    protected void showDialog() {
        // shown again (a caller shows what a builder already showed): it stays the one dialog
        if (mDialog.isShowing()) {
            return;
        }
        Activity a = getActivity();
        if (mFreeze != null && a != null) {
            // Saved so the dismiss listener can put it back for RESET_TO_USER.
            mOrientationBefore = a.getRequestedOrientation();
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        // Cleared on each show so a cancel from an earlier showing does not make a later button or
        // code dismissal report as cancelled.
        mCanceled = false;
        mDialog.show();
    }

    @Override
    public boolean isShowing() {
        return mDialog.isShowing();
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    public void cancel() {
        // Unlike dismiss, this goes through the cancel listener, so the dismiss listener reports
        // canceled as true and the onCanceled callback runs.
        mDialog.cancel();
    }

    @Override
    public D dismiss_2() {
        dismiss();
        return self();
    }

    @Override
    public D show_2() {
        showDialog();
        return self();
    }

    @Override
    public D show() {
        showDialog();
        return self();
    }

    @Override
    public void setOnDismissListener(Dialog.ListenerOnDismiss<D> listener) {
        mListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mAndroidListener = listener;
    }
}
