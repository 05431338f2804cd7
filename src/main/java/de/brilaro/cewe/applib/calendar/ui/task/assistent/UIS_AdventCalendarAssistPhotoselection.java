/*
 * The first step of the advent calendar assistant, where the user picks a photo before choosing a
 * design. The parent's arguments are nested under "superstate" by createBundle and by
 * onSaveInstanceState, and the constructor unwraps that key, so all three must keep using it.
 * Continuing moves forward to the design state with the article id and the first selected photo
 * id.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Photoselection;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * This use case asks for a selection of photos for an advent calendar project.
 */
public class UIS_AdventCalendarAssistPhotoselection extends AbsUIS_Photoselection {

	public static Bundle createBundle(Context context, int articleId) {
		Bundle args = new Bundle();

		// Passes 1 and 1 to the parent together with the labels for the next button and the design
		// chooser.
		Bundle superState = AbsUIS_Photoselection.createBundle(articleId, 1, 1,
				context.getString(R.string.button_next),
				context.getString(R.string.eventbox_photoselection_to_design_chooser));
		args.putBundle("superstate", superState);
		return args;
	}

	public UIS_AdventCalendarAssistPhotoselection(@NonNull UIController host,
			@NonNull Bundle args) throws SwitchingException {
		super(host, args.getBundle("superstate"));
	}

	@Override
	public void updateNextButton(ViewButtonNavigationBottomBar navigationButtonRaisedBottomBar, int selectionCount) {
	}

	@Override
	public void onContinueWithPhotos(List<Id> selection) {
		// Passes the first entry of getCurrentSelection; an empty selection would make get(0)
		// throw IndexOutOfBoundsException.
		UIStates.setGoing(UIStates.UIDirection.Forward, UIController.getInstance(getContext()),
				() -> new UIS_AdventCalendarDesign(
						UIController.getInstance(getContext()), UIS_AdventCalendarDesign
						.createBundle(getContext(), getArticleId(),
								getCurrentSelection().get(0))));
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putBundle("superstate", super.onSaveInstanceState());
		return bundle;
	}
}
