package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.CountryCode;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * Ends the first-run setup with the chosen partner (keyaccount) and country: stores them, marks
 * the setup complete and lets the waiting setup module go on, showing the wait screen while the
 * remaining modules are created.
 */
public class UIS_SetupComplete extends UIS_Wait {
	private final Locale mLocale;
	private final int mKeyaccountId;
	private final AbsAnalyticsCewe.PartnerSelectionType mSelectionType;

	public UIS_SetupComplete(UIController controller, Locale locale, int keyaccountId,
			AbsAnalyticsCewe.PartnerSelectionType selectionType) throws SwitchingException {
		super(controller, false);
		mLocale = locale;
		mKeyaccountId = keyaccountId;
		mSelectionType = selectionType;
		finishSetup();
	}

	private void finishSetup() {
		Forked.forkRun(() -> {
			final CWModuleManager moduleManager = getCEWE();
			final CountryCode country = CountryCode.getByCode(mLocale.getCountry());
			try {
				CWMSetup.finishSetup(getContext(), moduleManager, mKeyaccountId, country, mSelectionType);
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).error("storing the setup failed", e);
				main.run(() -> Dlg.fixShowError(getContext(), false, e, this::finishSetup, null));
				return;
			}
			// the setup module waits in its creation until the setup is finished
			final CWMSetup setup = (CWMSetup) moduleManager.getPendingModule(CWMSetup.ID);
			if (setup != null) {
				setup.setupFinished();
			}
		});
	}
}
