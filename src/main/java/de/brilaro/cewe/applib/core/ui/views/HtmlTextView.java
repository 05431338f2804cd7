package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.concurrent.ThreadUtils;

/**
 * Html supporting TextView that also supports color states for enabled and disabled views.
 * <p/>
 * Use attribute<br />
 * "disabledTextColor"<br />
 * To define an optional disabled text color.
 * <p/>
 * The enabled text color needs no attribute and is automatically set upon
 * {@link #setTextColor(int)}
 */

public class HtmlTextView extends AppCompatTextView {

    /**
     * Stays null unless the disabledTextColor attribute or setDisabledTextColor provides one;
     * while null, disabling keeps the current color.
     */
    protected Integer mDisabledTextColor;
    protected Integer mEnabledTextColor;
    boolean mUsingColorStateList;

    public HtmlTextView(@NonNull Context context) {
        this(context, null);
    }

    public HtmlTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtmlTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.HtmlTextView,
                defStyleAttr, 0);
        try {
            if (a.hasValue(R.styleable.HtmlTextView_disabledTextColor)) {
                // The default 0 is never used, because hasValue was checked first.
                mDisabledTextColor = a.getColor(R.styleable.HtmlTextView_disabledTextColor, 0);
            }

        } finally {
            a.recycle();
        }


    }

    /**
     * this flag is necessary to avoid views to be updated within the measuring step, should never be used out of
     * setText or onMeasure
     */
    boolean mMeasuring = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cleared in finally, so a failing measure cannot leave setText stuck on the synchronous
        // path.
        mMeasuring = true;
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            mMeasuring = false;
        }

    }

    /**
     * It is not an error to pass a null or empty string  as text. toHTML expects a string.
     */
    @Override
    public synchronized void setText(CharSequence text, BufferType type) {

        /*this might be called from within onMeasure, that leads to an infinite loop (onMeasure is called again and
        in reality the view would
        not see the async layout) */
        if (mMeasuring || isInEditMode()) {
            super.setText(text, type);
            return;
        }
        super.setText("", type); //post a new layout with a blank text first, just to make it shorter

        final int textSetter = R.id.textSetter;
        //cancel pending text, if any
        Thread t = (Thread) getTag(textSetter);
        // HTML is parsed off the main thread and the result is applied on the main thread; the
        // previous worker stored under the tag is handed over so a newer text can replace it.
        t = ThreadUtils.switchThread(t, () -> {
            Spanned spanned = null;
            // Null text stays null and is applied as empty content, not parsed.
            if (text != null) {
                spanned = WDYHtml.fromHtml(text.toString(), 63, null, new CustomTagHandler());
            }
            final Spanned finalSpanned = spanned;
            main.runLater(() -> {
                // Set while applying the parsed text, so a setText reaching this override during
                // the update goes straight to the superclass instead of starting another worker.
                mMeasuring = true;
                try {
                    HtmlTextView.super.setText(finalSpanned, BufferType.SPANNABLE);
                    requestLayout();
                } finally {
                    mMeasuring = false;
                }

            });
        });
        setTag(textSetter, t); //remember the worker, so that a later call can replace it

    }

    @Override
    public boolean post(Runnable action) {
        // Every post goes to main.runLater and always reports success, even if the view is
        // detached.
        main.runLater(action);
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Once a ColorStateList is set, enabled and disabled colors come from the list and are not
        // swapped here.
        if (!mUsingColorStateList) {
            if (enabled && mEnabledTextColor != null) {
                setTextColor(mEnabledTextColor);
            }
            if (!enabled && mDisabledTextColor != null) {
                Integer enabledColor = mEnabledTextColor != null ? mEnabledTextColor : getCurrentTextColor();
                setTextColor(mDisabledTextColor);
                mEnabledTextColor = enabledColor;
            }
        }
    }


    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);

        mUsingColorStateList = true;
    }


    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Remembered so setEnabled(true) can restore it; an int color also ends the ColorStateList
        // mode.
        mEnabledTextColor = color;

        mUsingColorStateList = false;
    }

    /**
     * May result into null
     */
    public Integer getDisabledTextColor() {
        return mDisabledTextColor;
    }

    /**
     * Result may be null, for None is implied
     */
    public void setDisabledTextColor(Integer disabledTextColor) {
        // Takes effect on the next setEnabled call, not immediately.
        mDisabledTextColor = disabledTextColor;
    }

}
