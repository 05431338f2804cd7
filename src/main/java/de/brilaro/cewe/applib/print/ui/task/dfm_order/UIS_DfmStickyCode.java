package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewDfmCode;

/**
 * Shows the pickup code (text and QR) of a sticky instant print order on start, until the
 * customer closes it with the close link of the code view.
 */
public class UIS_DfmStickyCode<UICtrl extends UIController<?>> extends AbsUIS<UICtrl, WDYActivity> {

	public UIS_DfmStickyCode(UICtrl c, DfmOrder order) throws SwitchingException {
		super(c, UIS_DfmStickyCode.class.getName());
		addView(ViewDfmCode.fromOrder(getContext(), order));
	}
}
