package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;

/**
 * Short forms for building and showing the app's dialogs through the {@link DialogBuilderFactory}.
 */
public class Dlg {

	public static DialogBuilderMessage buildMessage(Context context) {
		return DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
	}

	public static DialogBuilderContent buildContent(Context context) {
		return DialogBuilderFactory.getInstance().newDialogBuilderContent(context);
	}

	/**
	 * Shows a message with an ok button.
	 */
	public static DialogMessage showMessage(Context context, TextRes message) {
		DialogMessage dlg = buildMessage(context).setMessage(message).addButtonOk(Dialog::dismiss).create();
		dlg.show();
		return dlg;
	}

	public static DialogMessage showMessage(Context context, CharSequence message) {
		return showMessage(context, TextRes.from(message));
	}

	public static DialogMessage showMessage(Context context, int message) {
		return showMessage(context, TextRes.from(message));
	}
}
