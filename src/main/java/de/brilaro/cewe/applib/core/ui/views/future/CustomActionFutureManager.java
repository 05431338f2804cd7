/*
 * Builds, for each future, a callback that shows a progress dialog after the builder's delay and
 * takes it away however the future ends. The pending show and the shown dialog are the callback's
 * only state, and close() clears both. A future that ends before the delay therefore never shows a
 * dialog. On failure the error is logged and mOnErrorClosed goes to the shared error dialog.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * Shows the progress of a future like the {@link DefaultFutureManager}; when it fails, its error
 * dialog runs the custom action once the user closes it (e.g. leaving the screen).
 */
public class CustomActionFutureManager implements FutureManager {
	private final Context mContext;
	private final Runnable mOnErrorClosed;
	/**
	 * Posts to the main looper, so the delayed progress dialog is created on the main thread
	 * whichever thread attaches the future.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * @param onErrorClosed runs when the error dialog is closed; null: nothing more
	 */
	public CustomActionFutureManager(Context context, Runnable onErrorClosed) {
		mContext = context;
		mOnErrorClosed = onErrorClosed;
	}

	@Override
	public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
		return new FutureEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
			private Dialog<?> mProgress;
			private Runnable mShowProgress;

			@Override
			public void onProgress(Object progress) {
			}

			@Override
			public void onSuccess(V result) {
				close();
			}

			@Override
			public void onFailure(Throwable error) {
				// Closing first takes the progress dialog away before the error dialog appears.
				close();
				LoggerFactory.getLogger(CustomActionFutureManager.class).warn("future failed", error);
				DefaultFutureManager.showExceptionDialog(mContext, error, null, mOnErrorClosed, null);
			}

			@Override
			public void onAttached(FutureEnvironmentBuilder<V> builder) {
				final Object message = builder.getMessageObject();
				// The message is either a string resource id or a text; a null message gives a
				// dialog without text.
				final String text = message instanceof Integer ? mContext.getString((Integer) message) : (String) message;
				mShowProgress = () -> {
					// Cleared before showing, so a later close() does not try to remove a runnable
					// that already ran and only dismisses the dialog.
					mShowProgress = null;
					mProgress = Dlg.showFuture(mContext, text != null ? Optional.some(text) : Optional.none(),
							builder.isCancelable() ? ViewProgressTaskList.TaskType.CANCELABLE : ViewProgressTaskList.TaskType.NOT_CANCELABLE,
							builder.getFuture(), !builder.hasProgress());
					mProgress.show();
				};
				// Example: with a delay of 500 ms and a future done after 200 ms, close() removes
				// this post and no dialog shows.
				mHandler.postDelayed(mShowProgress, builder.getProgressDelay());
			}

			@Override
			public void onCancelled(V result) {
				close();
			}

			@Override
			public void onErrorIntercepted(Throwable error) {
				close();
			}

			private void close() {
				if (mShowProgress != null) {
					mHandler.removeCallbacks(mShowProgress);
					mShowProgress = null;
				}
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
		}) {
		};
	}
}
