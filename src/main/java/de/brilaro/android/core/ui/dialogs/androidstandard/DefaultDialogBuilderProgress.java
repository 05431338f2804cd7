/*
 * Collects title, message, an indeterminate flag and buttons; create then builds a
 * DefaultDialogProgress around a horizontal bar it makes. The bar is handed to the dialog, which
 * later sets its progress. createProgressDialog fills this same builder and ties cancelling the
 * dialog to cancelling a Future. onCreate must supply the context first.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderProgress;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.core.ui.dialogs.OnClickListener;

/**
 * Builds progress dialogs: title, message, a progress bar and buttons.
 */
public class DefaultDialogBuilderProgress implements DialogBuilderProgress, ContextContainer {
    private Context mContext;
    private TextRes mTitle;
    private TextRes mMessage;
    private boolean mIndeterminate = true;
    private boolean mCancelable = true;
    private Dialog.ListenerOnDismiss<DialogProgress> mOnDismiss;
    /**
     * Button texts here are string resource ids, set directly on each button.
     */
    private final List<Integer> mButtonTexts = new ArrayList<>();
    private final List<OnClickListener> mButtonListeners = new ArrayList<>();

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public DialogProgress createProgressDialog(TextRes title, TextRes message, Future<?> future) {
        // Always indeterminate, whatever was set before.
        setTitle(title).setMessage(message).setIndeterminate(true);
        DialogProgress p = create();
        // Only a cancel (the back key or cancel()) runs this, so a dismissal by button or code
        // leaves the future alone; cancel(true) lets a running task be interrupted.
        p.setListenerOnCanceled(() -> future.cancel(true));
        return p;
    }

    @Override
    public DefaultDialogBuilderProgress setTitle(TextRes title) {
        mTitle = title;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setMessage(TextRes message) {
        mMessage = message;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress addButton(int buttontextRes, OnClickListener clickListener) {
        mButtonTexts.add(buttontextRes);
        mButtonListeners.add(clickListener);
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    @Override
    public DefaultDialogBuilderProgress setOnDismissListener(Dialog.ListenerOnDismiss<DialogProgress> lD) {
        mOnDismiss = lD;
        return this;
    }

    @Override
    public DialogProgress create() {
        int pad = UIProperties.GetPadding() * 2;
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, UIProperties.GetPadding());
        if (mMessage != null) {
            TextView text = new TextView(mContext);
            text.setText(mMessage.getText(mContext));
            root.addView(text);
        }
        ProgressBar bar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        // A scale of 1000 lets the dialog map a progress from 0 to 1 in steps of one thousandth,
        // so 0.25 becomes 250.
        bar.setMax(1000);
        bar.setIndeterminate(mIndeterminate);
        root.addView(bar);
        DefaultDialogProgress dlg = new DefaultDialogProgress(mContext, bar);
        if (mTitle != null) {
            dlg.getAndroidDialog().setTitle(mTitle.getText(mContext));
        }
        for (int i = 0; i < mButtonTexts.size(); i++) {
            Button b = new Button(mContext, null, android.R.attr.buttonBarButtonStyle);
            // setText with an int resolves the value as a string resource.
            b.setText(mButtonTexts.get(i));
            OnClickListener l = mButtonListeners.get(i);
            // Each lambda keeps its own listener from this pass and hands it the built dialog.
            b.setOnClickListener(v -> l.onClick(dlg));
            // Buttons go into the vertical root, one below another under the bar, not into a row.
            root.addView(b);
        }
        dlg.getAndroidDialog().setView(root);
        dlg.getAndroidDialog().setCancelable(mCancelable);
        // Outside touches never cancel a progress dialog; only the back key can, and only when the
        // dialog is cancelable.
        dlg.getAndroidDialog().setCanceledOnTouchOutside(false);
        dlg.setOnDismissListener(mOnDismiss);
        return dlg;
    }
}
