package de.brilaro.android.sourcemanager;

import java.util.List;

import std.Err;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Tries to fix the failed access to a resource, e.g. by signing in to its source.
 */
public interface IErrorHandler {

	interface OnHandleErrorListener {
		void onStart(Id id);

		/** Other resources failing the same way, to be fixed along. */
		List<Id> getSimilarFails(Id id, Err err);

		/** Buttons offered after a search for the resource. */
		List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id id, Err err);

		void onFailed(Id id, Err err);

		void onSuccessful(Id id, DTO dto);
	}

	/** The icon telling the kind of failure. */
	int getIcoResId();

	void handleError(OnHandleErrorListener listener);
}
