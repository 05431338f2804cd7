/*
 * Stacks a small hint label, a main text and an error label in a vertical layout, each padded 3 dp
 * on the left so they line up. Most setters and getText act only on the main text. The hint
 * setters write to the label above it, and setError shows or hides the label below it.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class TextViewWithHint extends LinearLayout {


    private AppCompatTextView mMainTextView;
    private AppCompatTextView mErrorText;
    protected AppCompatTextView mHintText;

    public TextViewWithHint(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int dp2px = UIProperties.dipToPix(3);
        mHintText = new AppCompatTextView(context);
        mHintText.setTextColor(context.getResources().getColor(R.color.text_color_standard_hint));
        mHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mHintText.setPadding(dp2px, 0, 0, 0);
        mMainTextView = new AppCompatTextView(context);
        mMainTextView.setTextColor(context.getResources().getColor(R.color.textBlack));
        mMainTextView.setPadding(dp2px, 0, 0, 0);

        mErrorText = new AppCompatTextView(context);
        // The error label uses a fixed ARGB color and the same 12 sp size as the hint.
        mErrorText.setTextColor(0xfff4511e);
        mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // GONE keeps the error label from taking up space until setError gives it text.
        mErrorText.setVisibility(GONE);
        mErrorText.setPadding(dp2px, 0, 0, 0);
        // The order of adding sets the vertical order: hint, then main text, then error.
        addView(mHintText);
        addView(mMainTextView);
        addView(mErrorText);
    }


    public void setHint(CharSequence string) {
        mHintText.setText((string));
    }

    /**
     * Shows the resource as a placeholder in the main text, colored like the current text so it
     * does not look faded.
     */
    protected void setSecondaryHint(int resId) {
        mMainTextView.setHint(resId);
        mMainTextView.setHintTextColor(mMainTextView.getCurrentTextColor());
    }

    public void setHint(int resId) {
        mHintText.setText(resId);
    }

    public void setTextColor(int color) {
        mMainTextView.setTextColor(color);
    }

    public void setText(String text) {
        mMainTextView.setText(text);
    }

    public void setMinEms(int minem) {
        mMainTextView.setMinEms(minem);
    }

    public void setMaxEms(int maxem) {
        mMainTextView.setMaxEms(maxem);
    }

    public void setText(int id) {
        mMainTextView.setText(id);
    }

    public void setText(Spanned spanned) {
        mMainTextView.setText(spanned);
    }

    /**
     * A plain number passed to TextView.setTextSize is taken in sp units.
     */
    public void setTextSize(int size) {
        mMainTextView.setTextSize(size);
    }


    /**
     * A null error collapses the label with GONE so the layout shrinks back. Any non-null string,
     * even an empty one, makes the label visible.
     */
    public void setError(String error) {
        if (error != null) {
            mErrorText.setVisibility(VISIBLE);
            mErrorText.setText(error);
        } else {
            mErrorText.setVisibility(GONE);
            mErrorText.setText(null);
        }

    }

    public String getText() {
        return mMainTextView.getText().toString();
    }
}
