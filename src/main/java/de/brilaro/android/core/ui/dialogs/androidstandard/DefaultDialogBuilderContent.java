/*
 * Collects a content view, title, buttons and window options; create then builds a
 * DefaultDialogContent from them in one pass. The content sits in a frame, bounded by the size
 * spec when one is set and wrapped in a ScrollView unless scrolling was disabled. A right-aligned
 * button row follows, and each click hands its listener the built dialog. create also sizes the
 * window from the size spec against the screen in pixels and, given an anchor, moves the window
 * below that view. onCreate must supply the context before create, and each create call builds a
 * new dialog from the current fields.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilder.FreezeOrientationStrategy;
import de.brilaro.android.core.ui.dialogs.OnClickListener;

/**
 * Builds dialogs around a view: the view (scrolling unless disabled), then a row of buttons.
 */
public class DefaultDialogBuilderContent implements DialogBuilderContent, ContextContainer {
    private Context mContext;
    private View mContent;
    /**
     * Gravity of the content within its frame; setContent without a gravity keeps this centred
     * default.
     */
    private int mGravity = Gravity.CENTER;
    private boolean mScroll = true;
    private View mAnchor;
    private TextRes mTitle;
    private boolean mCancelable = true;
    private Dialog.ListenerOnDismiss<DialogContent> mOnDismiss;
    /**
     * Null leaves the orientation untouched when the dialog is shown.
     */
    private FreezeOrientationStrategy mFreeze;
    private SizeSpec mSizeSpec;
    private final List<TextRes> mButtonTexts = new ArrayList<>();
    private final List<OnClickListener> mButtonListeners = new ArrayList<>();

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public DefaultDialogBuilderContent setContent(View content) {
        mContent = content;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setContent(View content, int gravity) {
        mContent = content;
        mGravity = gravity;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setSizeSpec(SizeSpec sizeSpec) {
        mSizeSpec = sizeSpec;
        return this;
    }

    /** Keeps its content within the size spec's bounds. */
    private static class BoundedFrame extends FrameLayout {
        private final SizeSpec mSpec;

        BoundedFrame(Context c, SizeSpec spec) {
            super(c);
            mSpec = spec;
            // Minimums are applied once here; a null minimum leaves the frame's default, while
            // maximums are applied on every measure pass.
            if (spec.getContentMinWidth() != null) {
                setMinimumWidth(spec.getContentMinWidth());
            }
            if (spec.getContentMinHeight() != null) {
                setMinimumHeight(spec.getContentMinHeight());
            }
        }

        /**
         * Caps a measure spec at max: an UNSPECIFIED spec, or any spec larger than max, becomes
         * AT_MOST max, and a smaller spec passes unchanged. With max 400, EXACTLY 600 becomes
         * AT_MOST 400, AT_MOST 300 stays as it is, and UNSPECIFIED becomes AT_MOST 400. A null max
         * leaves every spec as given.
         */
        private static int clamp(int spec, Integer max) {
            if (max == null) {
                return spec;
            }
            int mode = MeasureSpec.getMode(spec);
            int size = MeasureSpec.getSize(spec);
            if (mode == MeasureSpec.UNSPECIFIED || size > max) {
                return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
            }
            return spec;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Inside the ScrollView the height arrives UNSPECIFIED, so this cap is what bounds the
            // content's height there.
            super.onMeasure(clamp(widthMeasureSpec, mSpec.getContentMaxWidth()), clamp(heightMeasureSpec, mSpec.getContentMaxHeight()));
        }
    }

    @Override
    public DefaultDialogBuilderContent disableScrollView() {
        mScroll = false;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setAnchor(View anchor) {
        mAnchor = anchor;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setTitle(int title) {
        return setTitle(TextRes.from(title));
    }

    @Override
    public DefaultDialogBuilderContent setTitle(TextRes title) {
        mTitle = title;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent addButton(int buttontextRes, OnClickListener clickListener) {
        return addButton(TextRes.from(buttontextRes), clickListener);
    }

    @Override
    public DefaultDialogBuilderContent addButton(TextRes buttontext, OnClickListener clickListener) {
        // Texts and listeners are kept in two parallel lists; the same index pairs them again in
        // create.
        mButtonTexts.add(buttontext);
        mButtonListeners.add(clickListener);
        return this;
    }

    @Override
    public DefaultDialogBuilderContent addButtonOk(OnClickListener clickListener) {
        // Buttons appear in the order they were added, so this OK button lands wherever the call
        // falls in that order.
        return addButton(R.string.button_ok, clickListener);
    }

    @Override
    public DefaultDialogBuilderContent addButtonCancel(OnClickListener clickListener) {
        return addButton(R.string.cancel, clickListener);
    }

    @Override
    public DefaultDialogBuilderContent freezeOrientation(FreezeOrientationStrategy strategy) {
        mFreeze = strategy;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    @Override
    public DefaultDialogBuilderContent setOnDismissListener(Dialog.ListenerOnDismiss<DialogContent> lD) {
        mOnDismiss = lD;
        return this;
    }

    @Override
    public DialogContent create() {
        // Each call makes a new dialog, and the builder's fields stay set, so the builder can
        // build another.
        DefaultDialogContent dlg = new DefaultDialogContent(mContext);
        if (mTitle != null) {
            dlg.getAndroidDialog().setTitle(mTitle.getText(mContext));
        }
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        if (mContent != null) {
            // With or without a size spec, the content keeps wrap_content size and the chosen
            // gravity within the frame.
            FrameLayout frame = mSizeSpec != null ? new BoundedFrame(mContext, mSizeSpec) : new FrameLayout(mContext);
            frame.addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, mGravity));
            View body = frame;
            if (mScroll) {
                ScrollView scroll = new ScrollView(mContext);
                scroll.addView(frame);
                body = scroll;
            }
            // Zero height with weight 1 gives the body the height the button row leaves in the
            // root.
            root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        // No button row is added at all when no button was added.
        if (!mButtonTexts.isEmpty()) {
            LinearLayout buttons = new LinearLayout(mContext);
            buttons.setGravity(Gravity.END);
            for (int i = 0; i < mButtonTexts.size(); i++) {
                Button b = new Button(mContext, null, android.R.attr.buttonBarButtonStyle);
                b.setText(mButtonTexts.get(i).getText(mContext));
                // Read into a local on each pass so each click lambda keeps its own listener; the
                // listener gets the built dialog, so it can dismiss it.
                OnClickListener l = mButtonListeners.get(i);
                b.setOnClickListener(v -> l.onClick(dlg));
                buttons.addView(b);
            }
            root.addView(buttons);
        }
        dlg.getAndroidDialog().setView(root);
        dlg.getAndroidDialog().setCancelable(mCancelable);
        // The one cancelable flag governs both the back key and outside touches.
        dlg.getAndroidDialog().setCanceledOnTouchOutside(mCancelable);
        dlg.setOnDismissListener(mOnDismiss);
        dlg.setFreezeOrientation(mFreeze);
        // The window size comes from getSpec, fed the screen size in pixels; this step is skipped
        // when the dialog has no window.
        if (mSizeSpec != null && dlg.getAndroidDialog().getWindow() != null) {
            android.util.DisplayMetrics m = mContext.getResources().getDisplayMetrics();
            de.brilaro.core.math.Vec2i size = mSizeSpec.getSpec(mContext, m.widthPixels, m.heightPixels);
            dlg.getAndroidDialog().getWindow().setLayout(size.x, size.y);
        }
        if (mAnchor != null && dlg.getAndroidDialog().getWindow() != null) {
            // placed below the anchor view
            int[] loc = new int[2];
            // The anchor's screen position is read once, at create, so the dialog is placed where
            // the anchor is at that moment, not where it is when shown.
            mAnchor.getLocationOnScreen(loc);
            WindowManager.LayoutParams lp = dlg.getAndroidDialog().getWindow().getAttributes();
            // TOP|START makes x and y offsets from the top-left corner: an anchor at (40, 300)
            // with height 60 puts the window's top-left corner at (40, 360).
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = loc[0];
            lp.y = loc[1] + mAnchor.getHeight();
            dlg.getAndroidDialog().getWindow().setAttributes(lp);
        }
        return dlg;
    }
}
