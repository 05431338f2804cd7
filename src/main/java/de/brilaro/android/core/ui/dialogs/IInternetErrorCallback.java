package de.brilaro.android.core.ui.dialogs;

/**
 * Told which cause the no-internet check found; called from the check's background task.
 */
public interface IInternetErrorCallback {
	void onFlightModeError();

	void onNetworkError();

	void onInternetError();

	/** @param serviceIdentifier the failing data source's id, or null */
	void onServiceError(String serviceIdentifier);

	void onUnspecificError();
}
