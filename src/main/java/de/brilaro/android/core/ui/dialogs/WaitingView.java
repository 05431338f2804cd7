/*
 * Shows a centered vertical box holding an indeterminate spinner, a horizontal bar that counts 0
 * to 100, and a text line. The whole view starts hidden and is shown by showWait and hidden by
 * hideWait. setProgress switches between spinner and bar, and getProgressPercent reads the bar's
 * visibility to tell which one is active. A color override, when given, tints only the spinner.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

import std.Optional;

/**
 * A centered waiting widget: a spinner, or a bar once a progress is known, and an optional text.
 */
public class WaitingView extends FrameLayout {
    private final LinearLayout mBox;
    private final ProgressBar mSpinner;
    private final ProgressBar mBar;
    private final TextView mText;

    public WaitingView(Context context) {
        this(context, Optional.none());
    }

    public WaitingView(Context context, Optional<WaitingDialog.ColorOverrides> colorOverrides) {
        super(context);
        mBox = new LinearLayout(context);
        mBox.setOrientation(LinearLayout.VERTICAL);
        mBox.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding comes from UIProperties: 12 dip on tablets and 8 dip on smartphones.
        int pad = UIProperties.GetPadding();
        mBox.setPadding(pad, pad, pad, pad);

        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        if (colorOverrides.asNullable() != null) {
            mSpinner.setIndeterminateTintList(ColorStateList.valueOf(colorOverrides.get().getSpinnerColor()));
        }
        mBox.addView(mSpinner);

        // The style attribute makes this a horizontal bar, and a maximum of 100 lets a 0..1
        // progress map to percent.
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setMax(100);
        mBar.setVisibility(GONE);
        mBox.addView(mBar, new LinearLayout.LayoutParams(UIProperties.dipToPix(200), LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setVisibility(GONE);
        mBox.addView(mText);

        addView(mBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
        // Null or empty text sets the TextView to GONE, so it takes no space below the progress
        // widgets.
        mText.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public CharSequence getText() {
        return mText.getText();
    }

    /**
     * A progress between 0 and 1 shows the bar; null goes back to the spinner.
     */
    public void setProgress(Float progress) {
        if (progress == null) {
            mBar.setVisibility(GONE);
            mSpinner.setVisibility(VISIBLE);
        } else {
            // The value is clamped before scaling: 0.426 becomes 42.6 and rounds to 43, 1.5
            // becomes 100, and -0.2 becomes 0.
            mBar.setProgress(Math.round(Math.max(0f, Math.min(1f, progress)) * 100));
            mBar.setVisibility(VISIBLE);
            mSpinner.setVisibility(GONE);
        }
    }

    /** The progress in percent, or -1 while the spinner shows. */
    public int getProgressPercent() {
        // The bar is GONE from construction until the first non-null setProgress, so this returns
        // -1 until then.
        return mBar.getVisibility() == VISIBLE ? mBar.getProgress() : -1;
    }

    /** Fades the progress widgets, the text stays. */
    public void setProgressAlpha(float alpha) {
        mSpinner.setAlpha(alpha);
        mBar.setAlpha(alpha);
    }

    public void showWait() {
        setVisibility(VISIBLE);
    }

    public void hideWait() {
        setVisibility(GONE);
    }
}
