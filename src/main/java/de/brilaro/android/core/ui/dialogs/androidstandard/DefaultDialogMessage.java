package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.FreezeOrientationStrategy;

/**
 * The android dialog behind the default builders. A dismiss listener learns whether the user
 * cancelled the dialog (back key, touch outside) or it was dismissed by a button or by code.
 */
public class DefaultDialogMessage extends AlertDialog implements DialogMessage {
    private Dialog.ListenerOnDismiss<DialogMessage> mListener;
    private DialogInterface.OnDismissListener mAndroidListener;
    private boolean mCanceled;
    private FreezeOrientationStrategy mFreeze;
    private int mOrientationBefore;

    public DefaultDialogMessage(Context context) {
        super(context);
        super.setOnCancelListener(d -> mCanceled = true);
        super.setOnDismissListener(d -> {
            Activity a = getActivity();
            if (mFreeze == FreezeOrientationStrategy.RESET_TO_USER && a != null) {
                a.setRequestedOrientation(mOrientationBefore);
            }
            if (mAndroidListener != null) {
                mAndroidListener.onDismiss(d);
            }
            if (mListener != null) {
                mListener.onDismiss(this, mCanceled);
            }
        });
    }

    void setFreezeOrientation(FreezeOrientationStrategy strategy) {
        mFreeze = strategy;
    }

    private Activity getActivity() {
        Context c = getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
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
    public DialogMessage dismiss_2() {
        dismiss();
        return this;
    }

    @Override
    public DialogMessage show_2() {
        show();
        return this;
    }

    @Override
    public void setOnDismissListener(Dialog.ListenerOnDismiss<DialogMessage> listener) {
        mListener = listener;
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mAndroidListener = listener;
    }
}
