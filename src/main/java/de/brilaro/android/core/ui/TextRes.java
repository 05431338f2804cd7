package de.brilaro.android.core.ui;

import android.content.Context;

/**
 * A text given either as a string resource or as plain text, resolved when a context is at hand.
 */
public class TextRes {
	private final int mResId;
	private final CharSequence mText;

	private TextRes(int resId, CharSequence text) {
		mResId = resId;
		mText = text;
	}

	public static TextRes from(int resId) {
		return new TextRes(resId, null);
	}

	public static TextRes from(CharSequence text) {
		return new TextRes(0, text);
	}

	public CharSequence getText(Context context) {
		return mText != null ? mText : context.getText(mResId);
	}
}
