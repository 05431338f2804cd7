package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

/**
 * Base of the checkout screens: back leaves the checkout for the screen it was entered from (the
 * cart).
 */
public abstract class AbsUISCheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
		extends AbsUIS<UICtrl, Act> {

	public AbsUISCheckoutExpress(UICtrl controller) throws SwitchingException {
		super(controller, "checkoutexpress");
	}

	@Override
	public boolean dispatchBackButtonClick() {
		goBackToPriorUIState();
		return true;
	}
}
