package de.brilaro.android.core.error;

import java.io.Serializable;

/**
 * Published on the message bus channel "erb" when an error is shown to the user or sent as a
 * report, so listeners such as the analytics can count them.
 */
public interface ErrorBroadcast {
	void onShowError(Serializable error);

	void onSendError(Serializable error);
}
