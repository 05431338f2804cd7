/*
 * Turns a failure on a resource id into an IErrorHandler whose action depends on the error type.
 * build first pulls a DSErr out of the throwable, then picks between signing in and searching.
 * handleError calls onStart and then reports through onSuccessful or onFailed. That report comes
 * directly, from the search dialog's callback, or from the login task's callback.
 */
package de.brilaro.android.sourcemanager;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.sourcemanager.dslinker.DSLinkerDialogBuilder;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.HashMap;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Builds the error handler for a failed access: a source that is not signed in is asked to sign
 * in, then the resource is read again; a resource that is gone is searched for in the sources the
 * user picks (unless the settings forbid it).
 */
public class ErrHandlerBuilder {

	/**
	 * An extra button of the search dialog.
	 */
	public static class ButtonData {
		public String label;
		public View.OnClickListener onClickListener;
	}

	/**
	 * Told the ids of resources that could not be found.
	 */
	public static Function<Void, List<Id>> dtoLinkerCallback;

	public static IErrorHandler build(final ContextProvider contextProvider, final Id id, final Throwable throwable, final ErrHandlerSettings settings) {
		// An ErrException carrying a DSErr keeps that error; any other throwable is mapped by
		// DSErr.auto.
		final DSErr err = throwable instanceof Err.ErrException && ((Err.ErrException) throwable).getErr() instanceof DSErr
				? (DSErr) ((Err.ErrException) throwable).getErr() : DSErr.auto(throwable);
		final DSErr.DSErrType type = err.getType();
		// Denied authentication and an expired account both lead to a sign-in; every other type
		// takes the non-sign-in path.
		final boolean signIn = type == DSErr.DSErrType.AuthenticationDenied || type == DSErr.DSErrType.AccountExpired;

		return new IErrorHandler() {
			@Override
			public int getIcoResId() {
				return signIn ? R.drawable.btn_log_inout : R.drawable.ic_broken_image_white_36dp;
			}

			@Override
			public void handleError(OnHandleErrorListener listener) {
				listener.onStart(id);
				if (!signIn) {
					// Only a missing resource is searched for; any other error that needs no
					// sign-in fails at once.
					if (type != DSErr.DSErrType.ResourceNotFound) {
						listener.onFailed(id, err);
						return;
					}
					List<Id> missing = new ArrayList<>();
					missing.add(id);
					// The listener's similar failures join this id, so one dialog covers them all.
					// The callback hears the whole list even when searching is disabled.
					missing.addAll(listener.getSimilarFails(id, err));
					if (dtoLinkerCallback != null) {
						dtoLinkerCallback.apply(missing);
					}
					if (!settings.isSearchForAlternativePath()) {
						listener.onFailed(id, err);
						return;
					}
					List<ButtonData> buttons = listener.getAdditionalSearchDialogButtons(id, err);
					// The dialog is started through main.runNow. Only the first alternative found
					// for this id is reported, while an empty result, a failure or a cancel all
					// report the original error.
					main.runNow(() -> DSLinkerDialogBuilder.showDialogStart(contextProvider, SourceManager.getDSP(), missing, buttons)
							.addCallback(new PostFutureCallback<HashMap<Id, List<DTO>>>() {
								@Override
								protected void onCompleted(HashMap<Id, List<DTO>> found) {
									List<DTO> alternatives = found.get(id);
									if (alternatives != null && !alternatives.isEmpty()) {
										listener.onSuccessful(id, alternatives.get(0));
									} else {
										listener.onFailed(id, err);
									}
								}

								@Override
								protected void onFailed(Throwable t) {
									listener.onFailed(id, err);
								}

								@Override
								protected void onCancelled(HashMap<Id, List<DTO>> result) {
									listener.onFailed(id, err);
								}
							}));
					return;
				}
				// Sign-in goes through the source that owns the id's data source; without such a
				// source it fails with the original error.
				Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(id.getDataSourceId());
				if (!source.isPresent()) {
					listener.onFailed(id, err);
					return;
				}
				// This callback runs on a background executor, so on this path the listener is
				// called off the main thread. A failed login reports the login's error, not the
				// original one.
				source.get().login(contextProvider).whenDone(Exec.inBackground(), login -> {
					if (login.hasErr()) {
						listener.onFailed(id, login.getErr());
						return login;
					}
					// signed in: the resource is read again
					Result<DTO, DSErr> dto = SourceManager.getDTO(id, settings.isUseDTOCache());
					if (dto.isOk()) {
						listener.onSuccessful(id, dto.get());
					} else {
						listener.onFailed(id, dto.getErr());
					}
					return login;
				});
			}
		};
	}
}
