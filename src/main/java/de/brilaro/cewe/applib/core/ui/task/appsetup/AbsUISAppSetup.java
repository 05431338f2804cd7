package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

/**
 * Base of the screens shown while the app sets itself up (waiting for the modules, partner and
 * country choice, resource cleanup): they have no side menu and start with a cleared action bar.
 */
public abstract class AbsUISAppSetup extends AbsUIS<UIController<?>, WDYActivity> {
	private final boolean mIgnoreBackButton;

	public AbsUISAppSetup(UIController controller) throws SwitchingException {
		this(controller, true, false);
	}

	/**
	 * @param isBackStackNode  false: leaving this screen forward does not keep it for going back
	 * @param ignoreBackButton the back button does nothing while this screen shows
	 */
	public AbsUISAppSetup(UIController controller, boolean isBackStackNode, boolean ignoreBackButton) throws SwitchingException {
		super(controller, null);
		setIsBackStackNode(isBackStackNode);
		mIgnoreBackButton = ignoreBackButton;
		getActionbarConfigurator().clear();
		getActionbarConfigurator().apply();
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public boolean dispatchBackButtonClick() {
		if (mIgnoreBackButton) {
			return true;
		}
		return super.dispatchBackButtonClick();
	}
}
