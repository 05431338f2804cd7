package de.brilaro.cewe.applib.core.ui.task.my_account;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

/**
 * The my account screen: {@link ViewMyAccount} (login, overview and detail pages). Back and up go
 * to the view's previous sub view first, then to the screen before.
 */
public class UIS_MyAccount extends AbsUIS<UIController<?>, WDYActivity> {
	private final ViewMyAccount mView;

	public UIS_MyAccount(UIController controller, String name) throws SwitchingException {
		super(controller, name);
		mView = new ViewMyAccount(mContext);
		mView.setActionBarCallback(this::setActionBar);
		mView.setBackButtonListener(v -> goBackToPriorUIState());
		setContentView(mView);
	}

	private void setActionBar(String title) {
		getActionbarConfigurator().clear().setHierarchyUpAction(title, item -> {
			final Runnable up = mView.getHierarchyUpAction();
			if (up != null) {
				up.run();
			} else {
				goBackToPriorUIState();
			}
		}).apply();
	}

	@Override
	public boolean dispatchBackButtonClick() {
		return mView.dispatchBackButtonClick();
	}
}
