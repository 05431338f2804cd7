package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.utils.UtilsAndroid;

/**
 * A step of the project assistant (a title to enter, an option to pick). The step reports what the
 * user chose as a string; the assistant is told when the user goes on.
 */
public abstract class AS_Title extends LinearLayout {

	/**
	 * The assistant, told when the user goes on from this step.
	 */
	public interface IListernerAssistent {
		void goToNext(View view);
	}

	protected IListernerAssistent mListernerAssistent;

	public AS_Title(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * What the user chose or entered, null while nothing is.
	 */
	public abstract String getSelectedInformation();

	/**
	 * Presets the choice; a step without a text field has nothing to preset.
	 */
	public void setSelectedInformation(String text) {
	}

	/**
	 * The hint describing what the step asks for.
	 */
	public void setHintText(String text) {
		setContentDescription(text);
	}

	public void closeKeyboard() {
		UtilsAndroid.closeKeyboard(getContext(), getWindowToken());
	}
}
