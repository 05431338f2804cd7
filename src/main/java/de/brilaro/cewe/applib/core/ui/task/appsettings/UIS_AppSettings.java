/*
 * Shows a ViewAppSettings as the screen's content and keeps that view's state in the screen's
 * bundle under one key. The action bar gets a title with an up action back to the prior screen.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.os.Bundle;
import android.os.Parcelable;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

/**
 * The app settings screen: the rows of {@link ViewAppSettings} (push notifications, home address,
 * active cheats); up goes back to the screen before.
 */
public class UIS_AppSettings extends AbsUIS<UIController<?>, WDYActivity> {
	private static final String KEY_VIEW = "view";
	private final ViewAppSettings mView;

	/**
	 * Without saved state, the view starts fresh.
	 */
	public UIS_AppSettings(UIController controller) throws SwitchingException {
		this(controller, (Bundle) null);
	}

	public UIS_AppSettings(UIController controller, Bundle state) throws SwitchingException {
		super(controller, "AppSettings");
		mView = new ViewAppSettings(mContext);
		// A missing bundle and a bundle without the key both leave the view as newly built.
		final Parcelable viewState = state != null ? state.getParcelable(KEY_VIEW) : null;
		if (viewState != null) {
			mView.onRestoreInstanceState(viewState);
		}
		setContentView(mView);
		getActionbarConfigurator().clear().setHierarchyUpAction(R.string.app_settings_uis_title, item -> goBackToPriorUIState()).apply();
	}

	@Override
	public Bundle onSaveInstanceState() {
		final Bundle b = super.onSaveInstanceState();
		// Written under the key the constructor reads, next to the base class's own entries.
		b.putParcelable(KEY_VIEW, mView.onSaveInstanceState());
		return b;
	}
}
