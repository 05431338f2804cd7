/*
 * Collects title, message and buttons; create then builds a DefaultDialogMessage whose view is a
 * vertical layout: the message in a ScrollView, then a right-aligned row of buttons in the order
 * added. The two create shortcuts fill this same builder and call create, so they also keep
 * whatever earlier setters put in it. Each click hands its listener the built dialog, and the
 * listener must dismiss it itself, because these plain buttons do not close the dialog. onCreate
 * must supply the context first.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.DialogBuilder.FreezeOrientationStrategy;
import de.brilaro.android.core.ui.dialogs.OnClickListener;

/**
 * Builds message dialogs as android alert dialogs: title, scrolling message and a row of buttons
 * in the order they were added.
 */
public class DefaultDialogBuilderMessage implements DialogBuilderMessage<DefaultDialogBuilderMessage>, ContextContainer {
    private Context mContext;
    private TextRes mTitle;
    private TextRes mMessage;
    /**
     * Parallel to the listener list; the same index pairs a text with its listener.
     */
    private final List<TextRes> mButtonTexts = new ArrayList<>();
    private final List<OnClickListener> mButtonListeners = new ArrayList<>();
    /**
     * Also governs outside touches; see create.
     */
    private boolean mCancelable = true;
    private Dialog.ListenerOnDismiss<DialogMessage> mOnDismiss;
    private FreezeOrientationStrategy mFreeze;

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public DialogMessage createNoYesDialog(TextRes title, TextRes message, OnClickListener noHandler, OnClickListener yesHandler) {
        setTitle(title).setMessage(message);
        // No is added before Yes, so in the right-aligned row No sits to the left of Yes.
        addButtonNo(noHandler);
        addButtonYes(yesHandler);
        return create();
    }

    @Override
    public DialogMessage createMessageDialog(TextRes title, TextRes message) {
        setTitle(title).setMessage(message);
        // The OK button only dismisses; a dismiss listener, if set, still runs.
        addButtonOk(Dialog::dismiss);
        return create();
    }

    @Override
    public DialogBuilderMessage setMessage(TextRes message) {
        mMessage = message;
        return this;
    }

    @Override
    public DialogBuilderMessage setMessage(CharSequence message) {
        // Plain text and resource ids both become TextRes, which create resolves against the
        // context.
        return setMessage(TextRes.from(message));
    }

    @Override
    public DialogBuilderMessage setMessage(int message) {
        return setMessage(TextRes.from(message));
    }

    @Override
    public DialogBuilderMessage setTitle(TextRes title) {
        mTitle = title;
        return this;
    }

    @Override
    public DialogBuilderMessage setTitle(int title) {
        return setTitle(TextRes.from(title));
    }

    @Override
    public DialogBuilderMessage addButton(CharSequence buttontext, OnClickListener clickListener) {
        return addButton(TextRes.from(buttontext), clickListener);
    }

    @Override
    public DialogBuilderMessage addButton(int buttontextRes, OnClickListener clickListener) {
        return addButton(TextRes.from(buttontextRes), clickListener);
    }

    @Override
    public DialogBuilderMessage addButton(TextRes buttontextRes, OnClickListener clickListener) {
        mButtonTexts.add(buttontextRes);
        mButtonListeners.add(clickListener);
        return this;
    }

    @Override
    public DialogBuilderMessage addButtonYes(OnClickListener clickListener) {
        return addButton(R.string.yes, clickListener);
    }

    @Override
    public DialogBuilderMessage addButtonNo(OnClickListener clickListener) {
        return addButton(R.string.no, clickListener);
    }

    @Override
    public DialogBuilderMessage addButtonOk(OnClickListener clickListener) {
        return addButton(R.string.button_ok, clickListener);
    }

    @Override
    public DialogBuilderMessage addButtonClose(OnClickListener clickListener) {
        return addButton(R.string.button_close, clickListener);
    }

    @Override
    public DialogBuilderMessage addButtonCancel(OnClickListener clickListener) {
        return addButton(R.string.cancel, clickListener);
    }

    @Override
    public DefaultDialogBuilderMessage setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    @Override
    public DefaultDialogBuilderMessage setOnDismissListener(Dialog.ListenerOnDismiss<DialogMessage> lD) {
        mOnDismiss = lD;
        return this;
    }

    @Override
    public DialogBuilderMessage freezeOrientation(FreezeOrientationStrategy strategy) {
        mFreeze = strategy;
        return this;
    }

    @Override
    public DialogMessage create() {
        DefaultDialogMessage dlg = new DefaultDialogMessage(mContext);
        if (mTitle != null) {
            dlg.getAndroidDialog().setTitle(mTitle.getText(mContext));
        }
        // Double padding on the left, top and right and single padding at the bottom, where the
        // button row sits; a padding of 8 gives 16, 16, 16 and 8.
        int pad = UIProperties.GetPadding() * 2;
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, UIProperties.GetPadding());
        if (mMessage != null) {
            ScrollView scroll = new ScrollView(mContext);
            TextView text = new TextView(mContext);
            text.setText(mMessage.getText(mContext));
            scroll.addView(text);
            // Zero height with weight 1 gives the message the height the button row leaves, and
            // the ScrollView scrolls any text longer than that.
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        // The row is added even with no buttons, leaving it empty.
        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(android.view.Gravity.END);
        for (int i = 0; i < mButtonTexts.size(); i++) {
            Button b = new Button(mContext, null, android.R.attr.buttonBarButtonStyle);
            b.setText(mButtonTexts.get(i).getText(mContext));
            // Read into a local on each pass so each lambda keeps its own listener.
            OnClickListener l = mButtonListeners.get(i);
            b.setOnClickListener(v -> {
                // A null listener makes its button do nothing.
                if (l != null) {
                    l.onClick(dlg);
                }
            });
            buttons.addView(b);
        }
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dlg.getAndroidDialog().setView(root);
        dlg.getAndroidDialog().setCancelable(mCancelable);
        // The same flag covers both the back key and outside touches.
        dlg.getAndroidDialog().setCanceledOnTouchOutside(mCancelable);
        dlg.setOnDismissListener(mOnDismiss);
        // Null leaves the orientation untouched.
        dlg.setFreezeOrientation(mFreeze);
        return dlg;
    }
}
