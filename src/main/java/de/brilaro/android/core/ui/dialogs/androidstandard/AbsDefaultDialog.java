package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.FreezeOrientationStrategy;

/**
 * The android dialog behind the default builders. A dismiss listener learns whether the user
 * cancelled the dialog (back key, touch outside) or it was dismissed by a button or by code.
 */
public abstract class AbsDefaultDialog<D extends Dialog> extends AlertDialog implements Dialog<D> {
    private Dialog.ListenerOnDismiss<D> mListener;
    private DialogInterface.OnDismissListener mAndroidListener;
    private Runnable mOnCanceled;
    private boolean mCanceled;
    private FreezeOrientationStrategy mFreeze;
    private int mOrientationBefore;

    protected AbsDefaultDialog(Context context) {
        super(context);
        super.setOnCancelListener(d -> {
            mCanceled = true;
            if (mOnCanceled != null) {
                mOnCanceled.run();
            }
        });
        super.setOnDismissListener(d -> {
            Activity a = getActivity();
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
        return (D) this;
    }

    void setFreezeOrientation(FreezeOrientationStrategy strategy) {
        mFreeze = strategy;
    }

    void setOnCanceled(Runnable onCanceled) {
        mOnCanceled = onCanceled;
    }

    private Activity getActivity() {
        Context c = getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    @Override
    public void show() {
        Activity a = getActivity();
        if (mFreeze != null && a != null) {
            mOrientationBefore = a.getRequestedOrientation();
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        mCanceled = false;
        super.show();
    }

    @Override
    public D dismiss_2() {
        dismiss();
        return self();
    }

    @Override
    public D show_2() {
        show();
        return self();
    }

    @Override
    public void setOnDismissListener(Dialog.ListenerOnDismiss<D> listener) {
        mListener = listener;
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mAndroidListener = listener;
    }
}
