package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.Future;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;

import io.SocketErr;

import std.Err;
import std.Lang;
import std.Optional;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DSErr;

/**
 * Short forms for building and showing the app's dialogs through the {@link DialogBuilderFactory}.
 */
public class Dlg {
	private static volatile ISourceNameProvider sSourceNameProvider;
	private static volatile IInternetErrorCallback sInternetErrorCallback;

	public static DialogBuilderMessage buildMessage(Context context) {
		return DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
	}

	public static DialogBuilderContent buildContent(Context context) {
		return DialogBuilderFactory.getInstance().newDialogBuilderContent(context);
	}

	/**
	 * Shows a message with an ok button.
	 */
	public static DialogMessage showMessage(Context context, TextRes message) {
		return buildMessage(context).setMessage(message).addButtonOk(Dialog::dismiss).create().show();
	}

	public static DialogMessage showMessage(Context context, CharSequence message) {
		return showMessage(context, TextRes.from(message));
	}

	public static DialogMessage showMessage(Context context, int message) {
		return showMessage(context, TextRes.from(message));
	}

	/** Names the data sources in error dialogs that are given no provider. */
	public static void setDefaultSourceNameProvider(ISourceNameProvider provider) {
		sSourceNameProvider = provider;
	}

	/** Told the causes found by no-internet dialogs that are given no callback. */
	public static void setDefaultInternetErrorCallback(IInternetErrorCallback callback) {
		sInternetErrorCallback = callback;
	}

	public static Dialog fixShowError(Context context, Err<?> err, Optional<ISourceNameProvider> names) {
		return fixShowError(context, null, err.asException(), null, null, names, Optional.none());
	}

	public static Dialog fixShowError(Context context, Throwable err, Optional<ISourceNameProvider> names) {
		return fixShowError(context, null, err, null, null, names, Optional.none());
	}

	public static Dialog fixShowError(Context context, Err<?> err, Optional<ISourceNameProvider> names, Optional<IInternetErrorCallback> callback) {
		return fixShowError(context, null, err.asException(), null, null, names, callback);
	}

	public static Dialog fixShowError(Context context, Throwable err, Optional<ISourceNameProvider> names, Optional<IInternetErrorCallback> callback) {
		return fixShowError(context, null, err, null, null, names, callback);
	}

	public static Dialog fixShowError(Context context, Err<?> err, Runnable runAgain, DialogBuilderError.RunClose runClose, Optional<ISourceNameProvider> names) {
		return fixShowError(context, null, err.asException(), runAgain, runClose, names, Optional.none());
	}

	public static Dialog fixShowError(Context context, String message, Err<?> err, Runnable runAgain, DialogBuilderError.RunClose runClose, Optional<ISourceNameProvider> names) {
		return fixShowError(context, message, err.asException(), runAgain, runClose, names, Optional.none());
	}

	/**
	 * @param catchAll whether an error without a specific handling still shows a dialog
	 * @param runClose runs when the dialog closes without running the action again
	 */
	public static Dialog fixShowError(Context context, boolean catchAll, Throwable err, Runnable runAgain, Runnable runClose) {
		return showError(context, null, err, runAgain, ranAgain -> {
			if (!ranAgain && runClose != null) {
				runClose.run();
			}
		}, Optional.none(), Optional.none(), catchAll);
	}

	/**
	 * Shows the error: a failed connection with the diagnosis of the no-internet view, any other
	 * error through the error dialog builder. With runAgain the user can try again.
	 */
	public static Dialog fixShowError(Context context, String message, Throwable err, Runnable runAgain, DialogBuilderError.RunClose runClose,
									  Optional<ISourceNameProvider> names, Optional<IInternetErrorCallback> callback) {
		return showError(context, message, err, runAgain, runClose, names, callback, true);
	}

	private static Dialog showError(Context context, String message, Throwable err, Runnable runAgain, DialogBuilderError.RunClose runClose,
									Optional<ISourceNameProvider> names, Optional<IInternetErrorCallback> callback, boolean catchAll) {
		if (isInternetError(err)) {
			final boolean[] ranAgain = {false};
			DialogBuilderContent b = buildContent(context)
					.setTitle(R.string.error_nointernet_title)
					.setContent(new ViewErrorInternet(context, err,
							names.isPresent() ? names : Optional.some(sSourceNameProvider),
							callback.isPresent() ? callback : Optional.some(sInternetErrorCallback)));
			if (runAgain != null) {
				b.addButton(R.string.retry, dlg -> {
					ranAgain[0] = true;
					dlg.dismiss();
					runAgain.run();
				});
			}
			b.addButton(R.string.button_close, Dialog::dismiss);
			b.setOnDismissListener((dlg, canceled) -> {
				if (runClose != null) {
					runClose.run(ranAgain[0]);
				}
			});
			return b.create().show();
		}
		DialogBuilderError b = DialogBuilderFactory.getInstance().newDialogBuilderError(context)
				.setThrowable(err)
				.setRunAgain(runAgain)
				.setRunClose(runClose)
				.setEnableCatchAllDialog(catchAll);
		if (err instanceof Err.ErrException) {
			b.setErr(((Err.ErrException) err).getErr());
		}
		if (message != null) {
			b.setMessage(message);
		}
		Dialog dlg = b.create();
		if (dlg != null) {
			dlg.show();
		}
		return dlg;
	}

	/**
	 * Whether the error comes from a failed connection: a socket or I/O failure, or a data
	 * source that could not be reached.
	 */
	private static boolean isInternetError(Throwable err) {
		for (Object e : Lang.trace(err)) {
			if (e instanceof SocketErr || e instanceof IOException) {
				return true;
			}
			if (e instanceof DSErr && (((DSErr) e).getType() == DSErr.DSErrType.ChannelError
					|| ((DSErr) e).getType() == DSErr.DSErrType.ServiceUnavailable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows a progress dialog while the task runs; it closes when the task is done. A cancelable
	 * dialog interrupts the task when the user cancels it.
	 */
	public static DialogProgress showTask(Context context, Optional<String> text, ViewProgressTaskList.TaskType type, Task<?> task) {
		DialogProgress dlg = createProgress(context, text, type, true);
		if (type == ViewProgressTaskList.TaskType.CANCELABLE) {
			dlg.setListenerOnCanceled(task::interrupt);
		}
		task.whenDone(Exec.inMain(), result -> {
			dlg.dismiss();
			return result;
		});
		return dlg.show();
	}

	/**
	 * As {@link #showTask}, the dialog's bar following the progress the task publishes (0..1).
	 */
	@SuppressWarnings("unchecked")
	public static DialogProgress showTaskWithProgress(Context context, Optional<String> text, ViewProgressTaskList.TaskType type, TaskWithProgress<?, ? extends Number> task) {
		DialogProgress dlg = createProgress(context, text, type, false);
		((TaskWithProgress<?, Number>) task).withProgress(Exec.inMain(), (t, progress) -> dlg.setProgress(progress.floatValue()));
		if (type == ViewProgressTaskList.TaskType.CANCELABLE) {
			dlg.setListenerOnCanceled(task::interrupt);
		}
		task.whenDone(Exec.inMain(), result -> {
			dlg.dismiss();
			return result;
		});
		return dlg.show();
	}

	/**
	 * A progress dialog for the future; a cancelable one cancels the future. It closes once the
	 * future is done.
	 */
	public static DialogProgress showFuture(Context context, Optional<String> text, ViewProgressTaskList.TaskType type, Future<?> future, boolean indeterminate) {
		DialogProgress dlg = createProgress(context, text, type, indeterminate);
		if (type == ViewProgressTaskList.TaskType.CANCELABLE) {
			dlg.setListenerOnCanceled(() -> future.cancel(true));
		}
		Exec.inBackground().submit(() -> {
			try {
				future.get();
			} catch (Exception ignored) {
				// the caller learns the outcome from the future itself
			}
			main.runNow(dlg::dismiss);
		});
		return dlg.show();
	}

	private static DialogProgress createProgress(Context context, Optional<String> text, ViewProgressTaskList.TaskType type, boolean indeterminate) {
		DialogBuilderProgress b = DialogBuilderFactory.getInstance().newDialogBuilderProgress(context)
				.setIndeterminate(indeterminate)
				.setCancelable(type == ViewProgressTaskList.TaskType.CANCELABLE);
		if (text.isPresent()) {
			b.setMessage(TextRes.from(text.get()));
		} else {
			b.setMessage(TextRes.from(R.string.please_wait));
		}
		return b.create();
	}
}
