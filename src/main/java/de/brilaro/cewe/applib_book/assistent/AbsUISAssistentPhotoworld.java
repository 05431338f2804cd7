package de.brilaro.cewe.applib_book.assistent;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;

/**
 * Base of the photobook assistant's steps in this app: going back leaves the step for the prior
 * screen.
 */
public abstract class AbsUISAssistentPhotoworld extends AbsUISAssistent<UIController<?>, WDYActivity> {

	public AbsUISAssistentPhotoworld(UIController<?> controller, InfoAssistent settings, boolean isBottomBarVisible) throws SwitchingException {
		super(controller, settings, isBottomBarVisible);
	}

	@Override
	protected void goBackToPriorUIState() {
		mController.goBackward();
	}
}
