package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewDfmCode;

/**
 * Shows the pickup code of an instant print order right after it was placed (cable transfer, paid
 * in the store); back returns to the start screen.
 */
public class UIS_DfmNonStickyCode<UICtrl extends UIController<?>> extends AbsUIS<UICtrl, WDYActivity> {

	public UIS_DfmNonStickyCode(UICtrl c, DfmOrder order) throws SwitchingException {
		super(c, UIS_DfmNonStickyCode.class.getName());
		addView(ViewDfmCode.fromOrder(getContext(), order));
	}

	@Override
	public boolean dispatchBackButtonClick() {
		ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, (UIController) mController);
		return true;
	}
}
