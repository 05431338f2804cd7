/*
 * Turns network failure callbacks into analytics issue events, one IssueAction constant per
 * callback. Each event goes to the analytics object that either constructor looks up once through
 * the CWMAnalytics module. Every later callback reuses that object.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.IInternetErrorCallback;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * This implementation of the IInternetErrorCallback logs the errors to the analytics module.
 */
public class CWInternetErrorCallback implements IInternetErrorCallback {
	private AbsAnalyticsCewe mAnalytics;

	public CWInternetErrorCallback(UIController uiController) {
		mAnalytics = uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
	}

	public CWInternetErrorCallback(Context context) {
		mAnalytics = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMAnalytics.class).getAnalytics();
	}

	@Override
	public void onFlightModeError() {
		mAnalytics.eventIssue(IssueAction.NETWORK_FLIGHTMODE);
	}

	@Override
	public void onNetworkError() {
		mAnalytics.eventIssue(IssueAction.NETWORK_NONETWORK);
	}

	@Override
	public void onInternetError() {
		mAnalytics.eventIssue(IssueAction.NETWORK_NOINTERNET);
	}

	@Override
	public void onServiceError(String serviceIdentifier) {

		// A switch on a null String throws NullPointerException, so a null identifier is sent to
		// the unknown-service event before the switch is reached.
		if(serviceIdentifier == null) {

			mAnalytics.eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
		} else {
			// Matching is exact and case-sensitive, so an identifier such as "Dropbox" falls
			// through to the default branch.
			switch(serviceIdentifier) {
			case "acd":
				mAnalytics.eventIssue(IssueAction.NETWORK_AMAZON);
				break;
			case "dropbox":
				mAnalytics.eventIssue(IssueAction.NETWORK_DROPBOX);
				break;
			case "cwcloud":
				mAnalytics.eventIssue(IssueAction.NETWORK_CMP);
				break;
			case "picasa":
				mAnalytics.eventIssue(IssueAction.NETWORK_PICASA);
				break;
			default:
				// unknown services are still logged as an issue
				mAnalytics.eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
				break;
			}
		}
	}

	@Override
	public void onUnspecificError() {
		mAnalytics.eventIssue(IssueAction.NETWORK_NOISSUE);
	}

}
