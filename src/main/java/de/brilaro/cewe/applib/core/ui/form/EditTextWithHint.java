/*
 * Vertical stack of a small hint label, a text field and an error line, shown as a display field
 * whose label appears only while the field has a value. Key input is disabled, so the content
 * changes only through setText, and interaction goes through the click listener.
 * setHint(CharSequence) only stores the label text that setText(String) later shows, while
 * setHint(int) writes the label at once.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class EditTextWithHint extends LinearLayout implements IErrorSettable {
    protected AppCompatTextView mHintText;
    protected AppCompatEditText mMainEditText;
    private AppCompatTextView mErrorText;
    /**
     * Stored label text, shown only by the next setText(String) call that has a non-empty value.
     */
    private CharSequence mHintString = "";

    public EditTextWithHint(Context context) {
	super(context);

	setOrientation(VERTICAL);

	final int padding = UIProperties.dipToPix(3);
	final int paddingWithBottomBorder = UIProperties.dipToPix(12);

	mHintText = new AppCompatTextView(context);
	mHintText.setTextColor(context.getResources().getColor(R.color.text_color_standard_hint));
	mHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	mHintText.setPadding(padding, 0, 0, 0);

	mMainEditText = new AppCompatEditText(context);
	mMainEditText.setTextColor(context.getResources().getColor(R.color.textBlack));

	mMainEditText.setPadding(padding, padding, padding, paddingWithBottomBorder);

	// With no key listener the keyboard cannot change the text, but the field still gets clicks
	// and focus.
	mMainEditText.setKeyListener(null);

	mErrorText = new AppCompatTextView(context);
	mErrorText.setTextColor(0xFFF4511E);
	mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	// Hidden until setError receives text.
	mErrorText.setVisibility(View.GONE);
	mErrorText.setPadding(padding, 0, 0, 0);

	addView(mHintText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	addView(mMainEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	addView(mErrorText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
	super.setOnClickListener(l);
	mMainEditText.setOnClickListener(l);
	// Gaining focus also fires the listener, with the edit field as the view, so moving focus
	// there acts like a click; this replaces any earlier focus listener, and with a null listener
	// it does nothing.
	mMainEditText.setOnFocusChangeListener((v, hasFocus) -> {
	    if (hasFocus) {
		if (l != null)
		    l.onClick(mMainEditText);
	    }
	});
    }

    /**
     * Only stores the text; the label does not change until setText(String).
     */
    public void setHint(CharSequence charSequence) {
	mHintString = charSequence;
    }

    protected void setSecondaryHint(int resid) {
	mMainEditText.setHint(resid);
    }

    /**
     * Writes the label immediately, but a later setText(String) replaces it with mHintString or
     * "".
     */
    public void setHint(int resid) {
	mHintText.setText(resid);
    }

    public void setTextColor(int color) {
	mMainEditText.setTextColor(color);
    }

    public void setText(String text) {

	// After setHint("Street"), setText("") clears the label, while setText("Main") shows "Street"
	// above the value.
	if (text == null || text.isEmpty()) {
	    mHintText.setText("");
	} else {
	    mHintText.setText(mHintString);
	}

	mMainEditText.setText(text);
    }

    public void setMinEms(int minems) {
	mMainEditText.setMinEms(minems);
    }

    public void setMaxEms(int maxems) {
	mMainEditText.setMaxEms(maxems);
    }

    /**
     * This overload and the Spanned one leave the label untouched.
     */
    public void setText(int resid) {
	mMainEditText.setText(resid);
    }

    public void setText(Spanned spanned) {
	mMainEditText.setText(spanned);
    }

    public void setTextSize(int textSize) {
	mMainEditText.setTextSize(textSize);
    }

    @Override
    public void setError(CharSequence text) {
	// A null value hides and clears the error line; any non-null text, even empty, shows it.
	if (text != null) {
	    mErrorText.setVisibility(View.VISIBLE);
	    mErrorText.setText(text);
	} else {
	    mErrorText.setVisibility(View.GONE);
	    mErrorText.setText(null);
	}
    }

    public String getText() {
	return mMainEditText.getText().toString();
    }
}
